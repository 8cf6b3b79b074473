/*
 * Answers every path with the SPY arguments joined by newlines, and writes the port file only
 * after the server has started.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

import oracle.dms.address.AddressBook;

/**
 * Stand-in for OPMN, the process manager of an oracle home, which this project does not rebuild:
 * a tiny HTTP server that answers the addresses of the spies it manages, one a line, and records
 * its port under the oracle home so that opmnlocal://HOME finds it. Port 0 takes a free one.
 * Run: java -cp target/dms.jar Opmn HOME PORT SPY [SPY ...]
 */
public class Opmn
{
  public static void main(String[] args) throws IOException
  {
    byte[] answer = String.join("\n", Arrays.asList(args).subList(2, args.length))
      .getBytes(StandardCharsets.UTF_8);
    HttpServer server = HttpServer.create(
      new InetSocketAddress("localhost", Integer.parseInt(args[1])), 0);
    server.createContext("/", exchange ->
    {
      exchange.sendResponseHeaders(200, answer.length);
      try (OutputStream out = exchange.getResponseBody())
      {
        out.write(answer);
      }
    });
    server.start();
    Files.writeString(Paths.get(args[0], AddressBook.OPMN_PORT_FILE),
                      String.valueOf(server.getAddress().getPort()));
  }
}
