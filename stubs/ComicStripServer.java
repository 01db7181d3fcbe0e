/*
 * Stand-in for the comic strip server, for running quarotec on this machine. It is not part of the program.
 *
 * Started as: java stubs/ComicStripServer.java PORT LATEST_DATE [MISSING_DATE...]
 *
 * Serves GET /comics/garfield/YYYY/YYYY-MM-DD.gif on localhost: 200 with a small GIF drawn for that date when the
 * date lies from 1978-06-19 to LATEST_DATE and is not a MISSING_DATE, else 404.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ComicStripServer {

    private static final LocalDate FIRST_COMIC_STRIP_DATE = LocalDate.parse("1978-06-19");

    private static final Pattern COMIC_STRIP_PATH = Pattern.compile("/comics/garfield/(\\d{4})/(\\1-\\d{2}-\\d{2})\\.gif");

    private final LocalDate latestDate;
    private final Set<LocalDate> missingDates;

    /**
     * Creates a server for the comic strips from {@link #FIRST_COMIC_STRIP_DATE} to {@code latestDate}.
     *
     * @param latestDate   date of the newest comic strip served
     * @param missingDates dates for which no comic strip is served
     */
    private ComicStripServer(LocalDate latestDate, Set<LocalDate> missingDates) {
        this.latestDate = latestDate;
        this.missingDates = missingDates;
    }

    /**
     * Starts the server.
     *
     * @param args {@code PORT LATEST_DATE [MISSING_DATE...]}
     * @throws IOException if the server cannot be started
     */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Set<LocalDate> missingDates = new HashSet<>();
        for (String missingDate : Arrays.asList(args).subList(2, args.length))
            missingDates.add(LocalDate.parse(missingDate));

        ComicStripServer comicStripServer = new ComicStripServer(LocalDate.parse(args[1]), missingDates);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", comicStripServer::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        System.out.println(" INFO  Comic strip server on http://localhost:" + port + " serving " + FIRST_COMIC_STRIP_DATE + ".." + args[1] + ", missing: " + missingDates);
    }

    private void handle(HttpExchange exchange) throws IOException {
        LocalDate date = parseDate(exchange.getRequestURI().getPath());

        if (date == null || date.isBefore(FIRST_COMIC_STRIP_DATE) || date.isAfter(this.latestDate) || this.missingDates.contains(date)) {
            exchange.sendResponseHeaders(404, -1);
        }
        else {
            byte[] gif = drawComicStrip(date);
            exchange.getResponseHeaders().set("Content-Type", "image/gif");
            exchange.sendResponseHeaders(200, gif.length);

            try (OutputStream out = exchange.getResponseBody()) {
                out.write(gif);
            }
        }

        exchange.close();
    }

    private static LocalDate parseDate(String path) {
        Matcher matcher = COMIC_STRIP_PATH.matcher(path);
        if (!matcher.matches())
            return null;

        try {
            return LocalDate.parse(matcher.group(2));
        }
        catch (DateTimeParseException ex) {
            return null;
        }
    }

    /**
     * Draws a small GIF for a date: a background colour unique to the date with bars as long as its day and month.
     *
     * @param date date of the comic strip
     * @return GIF file content
     * @throws IOException if the GIF cannot be written
     */
    private static byte[] drawComicStrip(LocalDate date) throws IOException {
        BufferedImage image = new BufferedImage(64, 16, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(new Color((int) (date.toEpochDay() * 0x9E3779B1L) & 0xFFFFFF));
        graphics.fillRect(0, 0, 64, 16);
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 2, 2 * date.getDayOfMonth(), 5);
        graphics.fillRect(0, 9, 5 * date.getMonthValue(), 5);
        graphics.dispose();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "gif", out);
        return out.toByteArray();
    }

}
