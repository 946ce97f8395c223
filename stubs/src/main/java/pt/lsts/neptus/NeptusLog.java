// Stand-in for Neptus's log (pt.lsts.neptus): a logger that prints to stderr.
package pt.lsts.neptus;

public class NeptusLog {

	public static class Logger {
		private void log(String level, Object message, Throwable t) {
			System.err.println(level + " " + message);
			if (t != null)
				t.printStackTrace();
		}

		public void info(Object message) {
			log("INFO", message, null);
		}

		public void warn(Object message) {
			log("WARN", message, null);
		}

		public void warn(Object message, Throwable t) {
			log("WARN", message, t);
		}

		public void error(Object message) {
			log("ERROR", message, null);
		}

		public void error(Object message, Throwable t) {
			log("ERROR", message, t);
		}
	}

	private static final Logger PUB = new Logger();

	public static Logger pub() {
		return PUB;
	}
}
