/*
 * Tests QuaroTec against a comic strip server that is a local folder reached through a file URI,
 * so no network is needed. Before each test that folder is emptied, and each test fills it through
 * serve with one file per date it wants to exist. The tests call getLatestComicStripDate directly,
 * or build a QuaroTec on a fresh temporary target folder and call run. They then check the
 * downloaded GIFs and the generated XHTML pages against the dates and bytes they served or placed.
 */
package quarotec;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Comparator;
import java.util.Locale;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Tests of {@link QuaroTec} through its jobs as {@link QuaroTec#main(String[])} joins them.
 */
class QuaroTecTest {

    /**
     * Produces names such as garfield.1978-06-19-Mon.gif; Locale.ENGLISH fixes the weekday
     * abbreviation whatever the machine's default locale.
     */
    private static final DateTimeFormatter COMIC_STRIP_FILE_NAME =
            DateTimeFormatter.ofPattern("'garfield.'uuuu-MM-dd-EEE'.gif'", Locale.ENGLISH);

    // the comic strip server: a folder that each test fills, set by Surefire's system property
    private static final String SERVER_URL = System.getProperty("quarotec.comicStripsUrl");
    /**
     * The property must hold a file: URI, because Paths.get only accepts URIs of an installed file
     * system provider.
     */
    private static final Path SERVER_DIR = Paths.get(URI.create(SERVER_URL));

    /**
     * JUnit gives each test its own empty folder, so run always starts without earlier output.
     */
    @TempDir
    Path targetDir;

    @BeforeEach
    void clearServer() throws IOException {
        if (Files.exists(SERVER_DIR)) {
            try (Stream<Path> paths = Files.walk(SERVER_DIR)) {
                // Reverse order visits children before their parents, so each directory is already
                // empty when deleted; the root itself goes too, and serve recreates it.
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
    }

    @Test
    void getLatestComicStripDateScansLastDaysThenBinarySearches() throws IOException {
        // Contiguous strips up to 2021-01-10, with nothing served after it, so the assertion
        // expects exactly that date as the latest.
        LocalDate latest = LocalDate.parse("2021-01-10");
        for (LocalDate date = LocalDate.parse("2020-07-04"); !date.isAfter(latest); date = date.plusDays(1))
            serve(date, new byte[] { 1 });

        assertEquals(latest, QuaroTec.getLatestComicStripDate());

        // Yesterday is taken in US/Eastern, so once it is served the next assertion expects this
        // newer date despite the gap after 2021-01-10.
        LocalDate yesterday = LocalDate.now(ZoneId.of("US/Eastern")).minusDays(1);
        serve(yesterday, new byte[] { 1 });

        assertEquals(yesterday, QuaroTec.getLatestComicStripDate());
    }

    @Test
    void getLatestComicStripDateFailsWithoutKnownComicStrip() throws IOException {
        // Only 2020-07-05 to 2020-07-31 are served, leaving 2020-07-04 absent, which the expected
        // message names as the known strip.
        for (LocalDate date = LocalDate.parse("2020-07-05"); date.isBefore(LocalDate.parse("2020-08-01")); date = date.plusDays(1))
            serve(date, new byte[] { 1 });

        RuntimeException ex = assertThrows(RuntimeException.class, QuaroTec::getLatestComicStripDate);
        assertEquals("Unable to determine most recent comic strip date: The known-to-exist comic strip for 2020-07-04 is unreachable, aborting", ex.getMessage());
    }

    @Test
    void runDownloadsMissingComicStrips() throws IOException {
        LocalDate greatestDateIncl = LocalDate.parse("1978-07-10");
        LocalDate present = LocalDate.parse("1978-06-20");
        LocalDate lacking = LocalDate.parse("1978-06-25");
        Path comicStrips = Files.createDirectories(targetDir.resolve("comic.strips"));
        // Byte 0 differs from every served content, so the check below shows that an existing file
        // is kept, not downloaded again.
        Files.write(comicStrips.resolve(COMIC_STRIP_FILE_NAME.format(present)), new byte[] { 0 });
        for (LocalDate date = LocalDate.parse("1978-06-19"); !date.isAfter(greatestDateIncl); date = date.plusDays(1)) {
            if (!date.equals(lacking))
                serve(date, date.toString().getBytes(StandardCharsets.UTF_8));
        }

        new QuaroTec(targetDir, greatestDateIncl).run();

        assertArrayEquals(new byte[] { 0 }, Files.readAllBytes(comicStrips.resolve(COMIC_STRIP_FILE_NAME.format(present))));
        assertFalse(Files.exists(comicStrips.resolve(COMIC_STRIP_FILE_NAME.format(lacking))));
        for (LocalDate date = LocalDate.parse("1978-06-19"); !date.isAfter(greatestDateIncl); date = date.plusDays(1)) {
            if (!date.equals(lacking) && !date.equals(present))
                assertArrayEquals(date.toString().getBytes(StandardCharsets.UTF_8), Files.readAllBytes(comicStrips.resolve(COMIC_STRIP_FILE_NAME.format(date))));
        }
        try (Stream<Path> files = Files.list(comicStrips)) {
            // 1978-06-19 to 1978-07-10 is 22 days; minus the one lacking date that leaves 21
            // files, with the kept file among them.
            assertEquals(21, files.count());
        }
    }

    @Test
    void runWritesLocalAndOnlineWebSites() throws IOException {
        LocalDate greatestDateIncl = LocalDate.parse("1978-07-20");
        Path comicStrips = Files.createDirectories(targetDir.resolve("comic.strips"));
        for (LocalDate date = LocalDate.parse("1978-06-19"); !date.isAfter(greatestDateIncl); date = date.plusDays(1))
            Files.write(comicStrips.resolve(COMIC_STRIP_FILE_NAME.format(date)), new byte[] { 1 });

        new QuaroTec(targetDir, greatestDateIncl).run();

        String index = read("index.xhtml");
        assertTrue(index.contains("href=\"index/styles.css\""));
        assertTrue(index.contains("<a href=\"index/1978-06.xhtml\">Jun</a>"));
        assertTrue(index.contains("<a href=\"index/1978-07.xhtml\">Jul</a>"));
        // The strips end on 1978-07-20, so the local index must stop at July.
        assertFalse(index.contains("1978-08"));
        assertTrue(Files.exists(targetDir.resolve("index/styles.css")));

        String june = read("index/1978-06.xhtml");
        assertTrue(june.contains("<title>Garfield 1978-06 June</title>"));
        assertTrue(june.contains("<img src=\"../comic.strips/garfield.1978-06-19-Mon.gif\" id=\"day19\" alt=\"1978-06-19 Mon\" /><br />"));
        assertFalse(june.contains("1978-06-18"));
        // With no strips before 1978-06-19, the previous-month entry is expected as plain text
        // without an anchor.
        assertTrue(june.contains("←&nbsp;(a)&nbsp;1978-05&nbsp;May\n"));
        assertTrue(june.contains("<a href=\"../index.xhtml\" accesskey=\"w\">Index&nbsp;(w)</a>"));
        assertTrue(june.contains("<a href=\"1978-07.xhtml\" accesskey=\"d\">1978-07&nbsp;Jul&nbsp;(d)&nbsp;→</a>"));
        // The next-month link is expected twice, once with the accesskey and once without.
        assertTrue(june.contains("<a href=\"1978-07.xhtml\">1978-07&nbsp;Jul&nbsp;(d)&nbsp;→</a>"));

        String july = read("index/1978-07.xhtml");
        assertTrue(july.contains("<a href=\"1978-06.xhtml\" accesskey=\"a\">←&nbsp;(a)&nbsp;1978-06&nbsp;Jun</a>"));
        assertTrue(july.contains("src=\"../comic.strips/garfield.1978-07-20-Thu.gif\""));
        assertFalse(july.contains("1978-07-21"));
        // No local August strips exist, so the next-month entry for July is plain text and no
        // August page is written (checked below).
        assertTrue(july.contains("1978-08&nbsp;Aug&nbsp;(d)&nbsp;→\n"));
        assertFalse(Files.exists(targetDir.resolve("index/1978-08.xhtml")));

        String indexOnline = read("index.online.xhtml");
        // Unlike the local site, the online site is expected to reach August, with its images
        // pointing at SERVER_URL, and to stop before September.
        assertTrue(indexOnline.contains("<a href=\"index.online/1978-08.xhtml\">Aug</a>"));
        assertFalse(indexOnline.contains("1978-09"));
        String augustOnline = read("index.online/1978-08.xhtml");
        assertTrue(augustOnline.contains("src=\"" + SERVER_URL + "/comics/garfield/1978/1978-08-31.gif\""));
        assertTrue(read("index.online/1978-07.xhtml").contains("<a href=\"1978-08.xhtml\" accesskey=\"d\">"));
        assertFalse(Files.exists(targetDir.resolve("index.online/1978-09.xhtml")));
    }

    private static void serve(LocalDate date, byte[] content) throws IOException {
        // Mirrors the server layout comics/garfield/YYYY/YYYY-MM-DD.gif; LocalDate.toString gives
        // the ISO date, e.g. 1978-06-19.
        Path file = SERVER_DIR.resolve("comics/garfield/" + date.getYear() + "/" + date + ".gif");
        Files.createDirectories(file.getParent());
        Files.write(file, content);
    }

    private String read(String file) throws IOException {
        return new String(Files.readAllBytes(targetDir.resolve(file)), StandardCharsets.UTF_8);
    }
}
