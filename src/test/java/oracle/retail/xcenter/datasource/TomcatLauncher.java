package oracle.retail.xcenter.datasource;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;

import javax.naming.InitialContext;
import javax.sql.DataSource;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.apache.tomcat.util.descriptor.web.ContextResource;

/**
 * Does the host's part: an embedded Tomcat with naming enabled and the README's Resource, and one
 * servlet at / that takes a connection from it and writes the connected user and the status of
 * each pool. The port is the system property port (default 8080).
 */
public class TomcatLauncher {

	/**
	 * Blocks until the server stops; each run uses a fresh temporary base folder.
	 */
	public static void main(String[] argArgs) throws Exception {
		Tomcat tomcat = new Tomcat();
		tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
		tomcat.setPort(Integer.getInteger("port", 8080));
		// Naming must be on, or the servlet's java:comp/env lookup finds nothing.
		tomcat.enableNaming();
		// getConnector creates the default HTTP connector on the port set above; without it the
		// server listens on no port.
		tomcat.getConnector();

		Context context = tomcat.addContext("", null);
		// Tomcat's default parent, the system loader, lacks the classpath that exec:java was given.
		context.setParentClassLoader(TomcatLauncher.class.getClassLoader());
		ContextResource resource = new ContextResource();
		// The servlet looks this up as java:comp/env/jdbc/xstore; dbKey names the secret file
		// xstore.
		resource.setName("jdbc/xstore");
		resource.setAuth("Container");
		resource.setType(DataSource.class.getName());
		resource.setProperty("factory", DataSourceFactory.class.getName());
		resource.setProperty("dbKey", "xstore");
		resource.setProperty("maxPoolSize", "4");
		context.getNamingResources().addResource(resource);

		Tomcat.addServlet(context, "status", new StatusServlet());
		context.addServletMappingDecoded("/", "status");
		tomcat.start();
		tomcat.getServer().await();
	}

	private static class StatusServlet extends HttpServlet {
		private static final long serialVersionUID = 1L;

		@Override
		protected void doGet(HttpServletRequest argRequest, HttpServletResponse argResponse) throws IOException {
			argResponse.setContentType("text/plain");
			PrintWriter out = argResponse.getWriter();
			try {
				DataSource ds = (DataSource) new InitialContext().lookup("java:comp/env/jdbc/xstore");
				try (Connection con = ds.getConnection(); ResultSet rs = con.createStatement().executeQuery("SELECT CURRENT_USER()")) {
					rs.next();
					out.println("user " + rs.getString(1));
				}
				// Lists every pool the factory has made, not only jdbc/xstore.
				DataSourceFactory.getStatusSuppliers().forEach((name, supplier) -> {
					DataSourceFactory.DataSourceStatus status = supplier.get();
					out.println(name + " stats " + status.getStats() + " properties " + status.getProperties());
				});
			} catch (Exception ex) {
				// Any failure, including a refused connection, becomes a 500 with the exception's
				// message.
				argResponse.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				out.println(ex.getMessage());
			}
		}
	}
}
