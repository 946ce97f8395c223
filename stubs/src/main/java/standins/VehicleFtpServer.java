// Stand-in for the vehicle's FTP service: the image generator's output for anonymous reading (port 30021) and
// the model update folder for the user neptus (port 21).
package standins;

import java.io.File;
import java.util.List;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.ClearTextPasswordEncryptor;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

/**
 * Anonymous users read from the parent of the generator's output folder, so that the generator's
 * ftp://host:30021/&lt;output folder name&gt;/... URIs resolve; the user neptus, with the password the console's
 * ImageGeneratorConnector uses, writes into the update folder. Both users can log in on both ports.
 */
public class VehicleFtpServer {

	public static final String UPDATE_USER = "neptus";
	public static final String UPDATE_PASSWORD = "<FTP_PASSWORD>";

	/** Starts the server; stop it with stop(). */
	public static FtpServer start(File outputFolder, File updateFolder, int imagePort, int updatePort)
			throws FtpException {
		PropertiesUserManagerFactory users = new PropertiesUserManagerFactory();
		users.setPasswordEncryptor(new ClearTextPasswordEncryptor());
		UserManager userManager = users.createUserManager();
		BaseUser anonymous = new BaseUser();
		anonymous.setName("anonymous");
		anonymous.setHomeDirectory(outputFolder.getAbsoluteFile().getParent());
		userManager.save(anonymous);
		updateFolder.mkdirs();
		BaseUser neptus = new BaseUser();
		neptus.setName(UPDATE_USER);
		neptus.setPassword(UPDATE_PASSWORD);
		neptus.setHomeDirectory(updateFolder.getAbsolutePath());
		neptus.setAuthorities(List.of(new WritePermission()));
		userManager.save(neptus);

		FtpServerFactory factory = new FtpServerFactory();
		factory.setUserManager(userManager);
		ListenerFactory listener = new ListenerFactory();
		listener.setPort(imagePort);
		factory.addListener("default", listener.createListener());
		listener.setPort(updatePort);
		factory.addListener("updates", listener.createListener());
		FtpServer server = factory.createServer();
		server.start();
		return server;
	}

	public static void main(String[] args) throws FtpException {
		if (args.length != 2 && args.length != 4) {
			System.err.println("usage: VehicleFtpServer <generator output folder> <update folder> [image port update port]");
			System.exit(1);
		}
		int imagePort = args.length == 4 ? Integer.parseInt(args[2]) : 30021;
		int updatePort = args.length == 4 ? Integer.parseInt(args[3]) : 21;
		start(new File(args[0]), new File(args[1]), imagePort, updatePort);
		System.out.println("Vehicle FTP stand-in: images on port " + imagePort + ", updates on port " + updatePort);
	}
}
