// The game server's plain stand-in, not the real 海贼王 server: a JDK HttpServer on this machine
// that keeps accounts in memory and answers, line by line, the commands that the client posts.
// Run: java stubs/GameServer.java PORT
import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class GameServer {
	static final Map<String, String> accounts = new HashMap<>();
	static final List<String> maps = new ArrayList<>();
	static final Random random = new Random();
	static String user = "";

	public static void main(String[] args) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			StringBuilder out = new StringBuilder();
			synchronized (accounts) {
				for (String line : body.split("\n")) {
					answer(line, out);
				}
			}
			byte[] bytes = out.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(bytes);
			}
		});
		server.start();
		System.out.println("GameServer listening on " + args[0]);
	}

	static void log(String what, String line) {
		System.out.println(what + ": " + line.replaceAll("[\\x00-\\x1f]", "^"));
	}

	// ---- 一条命令一组回复行 ----
	static void answer(String line, StringBuilder out) {
		if (line.equals("new")) {
			String name;
			do {
				name = "hz" + (1000 + random.nextInt(9000));
			} while (accounts.containsKey(name));
			String password = String.valueOf(100000 + random.nextInt(900000));
			out.append("<input2(x:\033<login)(t:新帐号)>帐号\035").append(name).append("\036密码\035").append(password).append('\n');
		} else if (line.endsWith("\036ds") && line.indexOf('\037') > 0) {
			String name = line.substring(0, line.indexOf('\037'));
			String password = line.substring(line.indexOf('\037') + 1, line.length() - 3);
			log("login", name);
			if (accounts.containsKey(name) && !accounts.get(name).equals(password)) {
				out.append("<pmg(c:[1]重新登录)(x:\033<rule)>登录失败\035帐号或密码错误。\n");
				return;
			}
			accounts.put(name, password);
			user = name;
			out.append(rootPage()).append('\n');
		} else if (line.indexOf('\035') > 0) {
			log("client", line);
		} else if (line.startsWith("#maps ")) {
			String[] parts = line.split(" ", 3);
			maps.clear();
			if (parts.length > 2) {
				maps.addAll(Arrays.asList(parts[2].split(",")));
			}
			log("maps", line);
		} else if (line.equals("#chs")) {
			out.append("<chs>世界|系统|海军|海贼\n");
		} else if (line.startsWith("chatfb")) {
			int space = line.indexOf(' ');
			out.append("<cmg(n:").append(line, 6, space).append(")>").append(user).append("：").append(line.substring(space + 1)).append('\n');
		} else if (line.startsWith("crash ")) {
			log("crash", line);
		} else if (line.equals("?")) {
			out.append("<smg>没有输入任何内容。\n");
		} else if (line.equals("cache shop")) {
			out.append("<pmg(g:b)(c:[~buy 1]朗姆酒|[~buy 2]地图)>商店\035\0333{gold}\033a 金币：").append(100 + user.length()).append('\n');
		} else if (line.equals("info")) {
			out.append("<pmg(g:b)>船长信息\035{.captain}\024" + "90000").append(user).append("\033a 船长{:-D}\032\026" + "18悬赏令\033a 已发布！\030\n");
		} else if (line.equals("sail")) {
			out.append("<smg>起航！\n<pmg(g:b)>出海\035").append(user).append("的船驶向了\0334伟大航路\033a。{jump}\n");
		} else if (line.equals("dock")) {
			out.append("<pmg(g:b)(c:[1]修理|[2]改装)(x:dock )>船坞\035选择一项服务。\n");
		} else if (line.startsWith("dock ")) {
			out.append("<pmg>船坞\035").append(line.endsWith("1") ? "修理" : "改装").append("完毕。\n");
		} else if (line.equals("trade")) {
			out.append("<input2(x:trade )(t:交易)(num-1)>数量\0351\036单价\03510\037数量须以数字开头\n");
		} else if (line.startsWith("trade ")) {
			String[] f = line.substring(6).split("\036");
			out.append("<pmg>交易\035买下").append(f[0]).append("件，每件").append(f.length > 1 ? f[1] : "0").append("金币。\n");
		} else if (line.equals("note")) {
			out.append("<input(x:note )(box)(t:留言)>留言\035\n");
		} else if (line.startsWith("note ")) {
			out.append("<smg>留言已收到：").append(line.substring(5)).append('\n');
		} else if (line.equals("map")) {
			out.append("<pmg(g:b)(c:[1]东海|[2]西海|[3]南海|[4]北海|[5]伟大航路)(x:map )>海图\035选择海域。\n");
		} else if (line.startsWith("buy ")) {
			out.append("<pmg>商店\035\0333购买成功\033a，货物已装船。\n");
		} else if (line.startsWith("map ")) {
			String key = line.replace(' ', '_');
			out.append("<map(k:").append(key).append(")>");
			if (!maps.contains(key)) {
				out.append(key).append(':').append(Integer.toHexString(key.hashCode()));
			}
			out.append("\n<smg>").append(key).append('\n');
		} else if (line.length() > 0) {
			log("unknown", line);
		}
	}

	static String rootPage() {
		return "<pmg(g:a)(c:[~info]船长信息|[`sail]出海|[\034shop]商店|[dock]船坞|[trade]交易|[note]留言|[map]海图)>海贼王\035欢迎，\0331"
				+ user + "\033a！{chat}按#键聊天。";
	}
}
