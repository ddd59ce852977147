// Stand-in for the response type of JGI, the small web framework the pages were written
// against (no registry serves it): the whole page is buffered, then org.jhttpd.Server sends
// status, headers and body.
package javax.servlet.http;

import java.io.ByteArrayOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

public class HttpServletResponse {

public static final String CHARSET = "UTF-8";

public int status = 200;
public String contentType = "text/html";
public String location;
public final ByteArrayOutputStream body = new ByteArrayOutputStream();

public PrintWriter getWriter() {
  return new PrintWriter(new OutputStreamWriter(body, StandardCharsets.UTF_8));
}

public void setContentType(String type) { contentType = type; }

public void sendRedirect(String url) {
  status = 302;
  location = url;
}
}
