// Stand-in for the Seafloor Portal: an XML-RPC server (/xmlrpc/2/common and /xmlrpc/2/object, any path here)
// with one user, the models of a folder and an upload folder.
package standins;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * <p>{@code authenticate(db, user, pw, {})} gives the uid 1 to the configured user, false to anyone else.</p>
 * <p>{@code execute_kw(db, uid, pw, model, method, args[, kwargs])}, for that user:</p>
 * <ul>
 * <li>{@code get_models}: one {name, version} per {@code models/<name>/<version>.pt} of the folder;</li>
 * <li>{@code download_model} with kwargs {name, version, swu}: {@code models/<name>/<version>.pt} (or .swu), base64;</li>
 * <li>{@code upload_data} with args [{name, json, json_fname, picture, picture_fname, thumbnail, thumbnail_fname,
 * ...}]: writes the files into {@code uploads/<id>/} and returns the new id.</li>
 * </ul>
 */
public class SeafloorPortal {

	private static final int UID = 1;

	/** Starts the portal; stop it with shutdown(). */
	public static WebServer start(int port, File folder, String user, String password) throws IOException {
		Path models = folder.toPath().resolve("models").toAbsolutePath().normalize();
		Path uploads = folder.toPath().resolve("uploads").toAbsolutePath().normalize();
		XmlRpcHandler authenticate = request -> user.equals(request.getParameter(1))
				&& password.equals(request.getParameter(2)) ? (Object) UID : Boolean.FALSE;
		XmlRpcHandler executeKw = request -> {
			if (!Integer.valueOf(UID).equals(request.getParameter(1)) || !password.equals(request.getParameter(2)))
				throw new XmlRpcException("AccessDenied: wrong login");
			String method = (String) request.getParameter(4);
			try {
				switch (method) {
				case "get_models":
					return listModels(models);
				case "download_model":
					Map<?, ?> kw = (Map<?, ?>) request.getParameter(6);
					String ext = Boolean.TRUE.equals(kw.get("swu")) ? ".swu" : ".pt";
					Path file = inside(models, kw.get("name") + "/" + kw.get("version") + ext);
					if (!Files.isRegularFile(file))
						throw new XmlRpcException("ValidationError: no model " + kw.get("name") + " " + kw.get("version"));
					return Base64.getEncoder().encodeToString(Files.readAllBytes(file));
				case "upload_data":
					return store(uploads, (Map<?, ?>) ((Object[]) request.getParameter(5))[0]);
				default:
					throw new XmlRpcException("No method " + method);
				}
			} catch (IOException e) {
				throw new XmlRpcException(e.getMessage(), e);
			}
		};
		WebServer server = new WebServer(port);
		server.getXmlRpcServer().setHandlerMapping(name -> name.equals("authenticate") ? authenticate : executeKw);
		server.start();
		return server;
	}

	private static Object[] listModels(Path models) throws IOException {
		List<Map<String, String>> list = new ArrayList<>();
		File[] names = models.toFile().listFiles(File::isDirectory);
		for (File name : names == null ? new File[0] : names)
			for (File pt : name.listFiles((d, n) -> n.endsWith(".pt"))) {
				Map<String, String> model = new HashMap<>();
				model.put("name", name.getName());
				model.put("version", pt.getName().substring(0, pt.getName().length() - 3));
				list.add(model);
			}
		return list.toArray();
	}

	private static Integer store(Path uploads, Map<?, ?> data) throws IOException, XmlRpcException {
		Files.createDirectories(uploads);
		String[] ids = uploads.toFile().list();
		int id = ids.length + 1;
		Path dir = Files.createDirectories(uploads.resolve(String.valueOf(id)));
		for (String part : new String[] { "json", "picture", "thumbnail" })
			if (data.get(part) != null)
				Files.write(inside(dir, (String) data.get(part + "_fname")),
						Base64.getDecoder().decode((String) data.get(part)));
		return id;
	}

	private static Path inside(Path base, String name) throws XmlRpcException {
		Path path = base.resolve(name).normalize();
		if (!path.startsWith(base) || path.equals(base))
			throw new XmlRpcException("ValidationError: invalid name " + name);
		return path;
	}

	public static void main(String[] args) throws IOException {
		if (args.length != 4) {
			System.err.println("usage: SeafloorPortal <port> <folder with models/> <user> <password>");
			System.exit(1);
		}
		start(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
		System.out.println("Seafloor Portal stand-in on http://localhost:" + args[0] + " (user " + args[2] + ")");
	}
}
