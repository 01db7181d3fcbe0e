package quarotec;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.Year;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Java application that downloads all Garfield comic strips and provides browser-based access.
 */
public class QuaroTec implements Runnable {

    public static final String APPLICATION_NAME        = "quarotec";
    public static final String APPLICATION_DESCRIPTION = "Java application that downloads all Garfield comic strips";

    public static final int    VERSION_MAJOR = 0;
    public static final int    VERSION_MINOR = 2;
    public static final int    VERSION_PATCH = 2;
    public static final String VERSION_LABEL = "";
    /**
     * With VERSION_LABEL empty the result is "0.2.2"; a label "x" would give "0.2.2-x".
     */
    public static final String VERSION =
            VERSION_MAJOR + "." +
            VERSION_MINOR + "." +
            VERSION_PATCH +
            (VERSION_LABEL.isEmpty() ? "" : "-") +
                    VERSION_LABEL;

    private static final boolean DEBUG       = false;  // enables 'printlnDebug' output when true
    private static final boolean NO_DOWNLOAD = false;  // disables actual comic strip downloads when true

    // locale to be used when creating date/time formatters
    private static final Locale LOCALE_DATE_TIME_FORMATTERS = new Locale("en");

    // number of comic strip downloads to run concurrently
    private static final int CONCURRENT_DOWNLOADS_COUNT = 8;

    // maximum number of days into the past to search when trying to determine the most recent comic strip
    private static final int LATEST_COMIC_STRIP_QUICK_SCAN_LAST_DAYS = 3;

    // suffix to be appended to file names of temporary files
    private static final String TEMP_FILE_NAME_SUFFIX = ".tmp";

    // number of days into the future for which to generate the online-only web site
    private static final int WEB_SITE_ONLINE_GENERATE_MIN_DAYS_INTO_FUTURE = 14;

    // name of the subdirectory that will contain all comic strip files
    private static final String SUBDIR_COMIC_STRIPS_NAME = "comic.strips";

    // enables month page generation optimization by not regeneration month pages that are not the latest or
    // penultimate month page
    private static final boolean AUTO_SKIP_FULL_MONTH_PAGES = true;

    /**
     * Formatter for comic strip file names.
     * <p>
     * <b>Pattern:</b> {@code "'garfield.'uuuu-MM-dd-EEE'.gif'"} => {@code "garfield.2018-12-31-Mon.gif"}
     */
    private static final DateTimeFormatter FORMATTER_DAY_COMIC_STRIP_FILE_NAME =
            DateTimeFormatter.ofPattern("'garfield.'uuuu-MM-dd-EEE'.gif'", LOCALE_DATE_TIME_FORMATTERS);

    /**
     * Formatter for the table of contents section of the index page.
     * <p>
     * <b>Pattern:</b> {@code "uuuu"} => {@code "2018"}
     */
    private static final DateTimeFormatter FORMATTER_YEAR_PAGE_TOC =
            DateTimeFormatter.ofPattern("uuuu", LOCALE_DATE_TIME_FORMATTERS);

    /**
     * Formatter for month page titles.
     * <p>
     * <b>Pattern:</b> {@code "uuuu-MM MMMM"} => {@code "2018-12 December"}
     */
    private static final DateTimeFormatter FORMATTER_MONTH_PAGE_TITLE =
            DateTimeFormatter.ofPattern("uuuu-MM MMMM", LOCALE_DATE_TIME_FORMATTERS);

    /**
     * Formatter for the table of contents section of the index page.
     * <p>
     * <b>Pattern:</b> {@code "MMM"} => {@code "Dec"}
     */
    private static final DateTimeFormatter FORMATTER_MONTH_PAGE_TOC =
            DateTimeFormatter.ofPattern("MMM", LOCALE_DATE_TIME_FORMATTERS);

    /**
     * Formatter for the navigation section of monthly pages.
     * <p>
     * <b>Pattern:</b> {@code "uuuu-MM'&nbsp;'MMM"} => {@code "2018-12&nbsp;Dec"}
     */
    private static final DateTimeFormatter FORMATTER_MONTH_PAGE_NAVIGATION =
            DateTimeFormatter.ofPattern("uuuu-MM'&nbsp;'MMM", LOCALE_DATE_TIME_FORMATTERS);

    /**
     * Formatter for month page file names.
     * <p>
     * <b>Pattern:</b> {@code "uuuu-MM'.xhtml'"} => {@code "2018-12.xhtml"}
     */
    private static final DateTimeFormatter FORMATTER_MONTH_PAGE_FILE_NAME =
            DateTimeFormatter.ofPattern("uuuu-MM'.xhtml'", LOCALE_DATE_TIME_FORMATTERS);

    /**
     * Formatter for the {@code alt} text attribute of comic strip images.
     * <p>
     * <b>Pattern:</b> {@code "uuuu-MM-dd EEE"} => {@code "2018-12-31 Mon"}
     */
    private static final DateTimeFormatter FORMATTER_DAY_PAGE_COMIC_STRIP_ALT_TEXT =
            DateTimeFormatter.ofPattern("uuuu-MM-dd EEE", LOCALE_DATE_TIME_FORMATTERS);

    /**
     * Formatter for the text displayed for days on which no comic strip was published.
     * <p>
     * <b>Pattern:</b> {@code "uuuu-MM-dd EEE': No comic strip published for this day'"} =>
     * {@code "2018-12-31 Mon: No comic strip published for this day"}
     */
    private static final DateTimeFormatter FORMATTER_DAY_PAGE_COMIC_STRIP_MISSING =
            DateTimeFormatter.ofPattern("uuuu-MM-dd EEE': No comic strip published for this day'", LOCALE_DATE_TIME_FORMATTERS);

    /**
     * Formatter for HTML element {@code id} attributes for comic strip images and missing comic strip message text.
     * <p>
     * <b>Pattern:</b> {@code "'day'd"} => {@code "day31"}
     */
    private static final DateTimeFormatter FORMATTER_DAY_PAGE_COMIC_STRIP_ID =
            DateTimeFormatter.ofPattern("'day'd", LOCALE_DATE_TIME_FORMATTERS);

    /**
     * Name of the stylesheet file.
     */
    private static final String STYLES_FILE_NAME = "styles.css";

    /**
     * Date on which the first-ever comic strip was published.
     * <p>
     * <b>Value:</b> {@code "1978-06-19"}
     */
    private static final LocalDate FIRST_COMIC_STRIP_DATE = LocalDate.parse("1978-06-19");

    /**
     * A date for which a comic strip is known to exist. This is used to verify user Internet connectivity and to
     * determine the most recent comic strip when there is no comic strip online for
     * {@link #LATEST_COMIC_STRIP_QUICK_SCAN_LAST_DAYS} days.
     * <p>
     * <b>Value:</b> {@code "2020-07-04"}
     */
    private static final LocalDate LATEST_COMIC_STRIP_DATE_KNOWN = LocalDate.parse("2020-07-04");

    /**
     * Dates of published days for which no comic strip was published. These days are displayed as days with no comic
     * strip published. In order to prevent comic strip download failures these days are also not attempted to be
     * downloaded.
     * <p>
     * <b>Value:</b> empty
     */
    private static final Set<LocalDate> KNOWN_MISSING_COMIC_STRIPS = Collections.unmodifiableSet(
            new HashSet<>(Arrays.asList(
                    // none
            )));

    /**
     * Time zone for the day boundaries of comic strips.
     * <p>
     * <b>Value:</b> {@code "US/Eastern"}
     */
    private static final ZoneId TIME_ZONE_COMIC_STRIP = ZoneId.of("US/Eastern");

    private static final String       WEB_SITE_TEMPLATE_ENCODING_NAME = "UTF-8";

    private static final String       WEB_SITE_TEMPLATE_PLACEHOLDER_TITLE      = "<title>#TITLE#</title>";
    private static final String       WEB_SITE_TEMPLATE_PLACEHOLDER_STYLES     = "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + STYLES_FILE_NAME + "\" />";
    private static final String       WEB_SITE_TEMPLATE_PLACEHOLDER_TOC        = "<p>#TABLE_OF_CONTENTS#</p>";
    private static final String       WEB_SITE_TEMPLATE_PLACEHOLDER_NAVIGATION = "<p>#NAVIGATION#</p>";
    private static final String       WEB_SITE_TEMPLATE_PLACEHOLDER_HEADING    = "<p>#HEADING#</p>";
    private static final String       WEB_SITE_TEMPLATE_PLACEHOLDER_COMICS     = "<p>#COMICS#</p>";

    // use thread-local ByteBuffers to prevent concurrency-induced allocation
    private static final ThreadLocal<ByteBuffer> TL_BYTE_BUFFER = ThreadLocal.withInitial(() -> ByteBuffer.allocate(65536));

    /**
     * Formatter for Garfield comic strip online URLs. The server's base URL is taken from system property
     * {@code quarotec.comicStripsUrl}, defaulting to {@code "https://d1ejxu6vysztl5.cloudfront.net"}.
     * <p>
     * <b>Pattern:</b> {@code "'https://d1ejxu6vysztl5.cloudfront.net/comics/garfield/'uuuu'/'uuuu-MM-dd'.gif'"}
     * =>
     * {@code "https://d1ejxu6vysztl5.cloudfront.net/comics/garfield/2018/2018-12-31.gif"}
     */
    private static final DateTimeFormatter FORMATTER_COMIC_STRIP_URL =
            DateTimeFormatter.ofPattern("'" + System.getProperty("quarotec.comicStripsUrl", "https://d1ejxu6vysztl5.cloudfront.net") + "/comics/garfield/'uuuu'/'uuuu-MM-dd'.gif'", LOCALE_DATE_TIME_FORMATTERS);

    private final Path targetDir;
    private final LocalDate greatestDateIncl;
    private final Path subdirComicStrips;

    /**
     * Application entry point.
     *
     * @param args command-line arguments; if not exactly one value is present then an error message will be displayed
     *                 and the application will exit with exit code {@code 1}
     */
    public static void main(String[] args) {
        printlnInfo("This is " + APPLICATION_NAME + " " + VERSION);
        printlnDebug("Debug messages enabled by constant");

        // Any other argument count ends the run with exit code 1. The description is added only
        // when no argument is given.
        if (args.length != 1) {
            if (args.length == 0)
                printlnInfo(APPLICATION_DESCRIPTION);

            printlnError("Single argument required: Target directory");
            System.exit(1);
        }

        try {
            new QuaroTec(
                    Paths.get(args[0]),
                    getLatestComicStripDate()
            ).run();
        }
        catch (RuntimeException ex) {
            // Covers failures from getLatestComicStripDate and the IOExceptions that run wraps;
            // both end with exit code 1.
            printlnError(ex.getLocalizedMessage());
            System.exit(1);
        }
    }

    /**
     * Creates a new instance of {@link QuaroTec}.
     * <p>
     * The specified target directory must be an existing path that either represents an existing directory or a path
     * for which a directory can be created. The actual creation (or re-use) of the directory is delayed until
     * {@link #run()} is invoked.
     *
     * @param targetDir       target directory; must not be {@code null}
     * @param greatestDateIncl inclusive upper bound date for comic strips to be downloaded; must not be {@code null}
     */
    public QuaroTec(Path targetDir, LocalDate greatestDateIncl) {
        // Nothing is created or checked here; run creates the directories.
        this.targetDir = targetDir;
        this.greatestDateIncl = greatestDateIncl;
        this.subdirComicStrips = targetDir.resolve(SUBDIR_COMIC_STRIPS_NAME);
    }

    @Override
    public void run() {
        try {
            downloadComicStripsAndCreateWebSites();
        }
        catch (InterruptedException ex) {
            // restore interrupt flag
            Thread.currentThread().interrupt();
        }
        catch (IOException ex) {
            // Runnable.run cannot throw checked exceptions, so IOExceptions are wrapped; main
            // reports them. An interrupt instead ends the run without an error, with the flag
            // restored.
            throw new RuntimeException(ex);
        }
    }

    private void downloadComicStripsAndCreateWebSites() throws InterruptedException, IOException {
        printlnInfo("Target directory: \"" + this.targetDir + "\"");
        printlnInfo("Getting comic strips up to including " + this.greatestDateIncl);

        // Also creates the target directory and any missing parents. An existing directory is
        // reused.
        Files.createDirectories(this.subdirComicStrips);

        printlnInfo("Starting " + CONCURRENT_DOWNLOADS_COUNT + " download worker threads");
        ExecutorService service = Executors.newFixedThreadPool(CONCURRENT_DOWNLOADS_COUNT);
        // On a shutdown signal the hook interrupts running downloads. After normal completion the
        // service is already terminated, and the hook returns at once.
        Runtime.getRuntime().addShutdownHook(createDownloadsShutdownHook(service));

        if (!NO_DOWNLOAD) {
            enqueueNextDownloadRunnable(
                    service,
                    createStreamOfDays(greatestDateIncl)
                            .filter(date -> !Files.exists(getComicStripFile(date)))
                            .iterator()
            );
        }

        // write the online website HTML
        createWebSite("index.online", WEB_SITE_ONLINE_GENERATE_MIN_DAYS_INTO_FUTURE, FORMATTER_COMIC_STRIP_URL::format);

        // write the local website HTML
        createWebSite("index", null, localDate ->
                "../" + SUBDIR_COMIC_STRIPS_NAME + "/" + FORMATTER_DAY_COMIC_STRIP_FILE_NAME.format(localDate));

        printlnInfo("All web sites have been created, waiting for downloads to finish");
        while (!service.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS)) ;

        printlnInfo("Finished");
    }

    private static Thread createDownloadsShutdownHook(ExecutorService service) {
        return new Thread(() -> {
            if (service.isTerminated())
                // downloads have finished, do nothing so application can exit immediately
                return;

            printlnInfo("Stopping downloads");
            // shutdownNow interrupts worker threads and discards the queued next download, which
            // ends the chain of self-enqueuing tasks.
            service.shutdownNow();
            printlnInfo("Waiting for running downloads to terminate");

            try {
                while (!service.awaitTermination(Long.MAX_VALUE, TimeUnit.MILLISECONDS)) ;
                printlnInfo("All running downloads have terminated");
            }
            catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                printlnWarning("Some running downloads have been aborted, some temporary files may have been left behind");
            }
        }, "Downloads shutdown hook");
    }

    /**
     * Returns the date of the newest known comic strip.
     * <p>
     * Checks the last {@link #LATEST_COMIC_STRIP_QUICK_SCAN_LAST_DAYS} days to find the most recent date for which a
     * comic strip is online. If no such date can be found then the latest known comic strip date is used as a starting
     * point to continue searching with a binary search.
     *
     * @return date of the newest known comic strip
     */
    public static LocalDate getLatestComicStripDate() {
        // "Today" follows the day boundary of TIME_ZONE_COMIC_STRIP, not the local clock of the
        // machine.
        LocalDate candidate = LocalDate.now(TIME_ZONE_COMIC_STRIP);
        LocalDate tomorrow = candidate.plusDays(1);
        LocalDate binarySearchResult = null;

        // Probes today first, then earlier days while the distance to tomorrow is at most
        // LATEST_COMIC_STRIP_QUICK_SCAN_LAST_DAYS. With 3, the distances are 1, 2 and 3, so three
        // days in all. The scan also stops before going below LATEST_COMIC_STRIP_DATE_KNOWN.
        while (ChronoUnit.DAYS.between(candidate, tomorrow) <= LATEST_COMIC_STRIP_QUICK_SCAN_LAST_DAYS && candidate.compareTo(LATEST_COMIC_STRIP_DATE_KNOWN) >= 0) {
            if (isComicStripOnline(candidate)) {
                printlnDebug("Latest comic strip is from " + candidate);
                return candidate;
            }

            candidate = candidate.minusDays(1);
        }

        printlnInfo("No online comic strips found for the last " + LATEST_COMIC_STRIP_QUICK_SCAN_LAST_DAYS + " days (" +
                candidate.plusDays(1) + ".." + tomorrow.minusDays(1) + ")");

        // If the quick scan stepped down to the known date itself, that date was already probed
        // and found offline; otherwise it is probed now. Either way, an unreachable known date is
        // taken to mean there is no connectivity, and the run aborts.
        if (candidate.plusDays(1).equals(LATEST_COMIC_STRIP_DATE_KNOWN) || !isComicStripOnline(LATEST_COMIC_STRIP_DATE_KNOWN))
            throw new RuntimeException("Unable to determine most recent comic strip date: The known-to-exist comic strip for " + LATEST_COMIC_STRIP_DATE_KNOWN + " is unreachable, aborting");

        printlnInfo("Sanity check: Known-to-exist comic strip for " + LATEST_COMIC_STRIP_DATE_KNOWN + " is online");

        // True exactly when the scan stopped above the known date. The search range then runs from
        // the day after the known date through candidate, with candidate + 1 as the exclusive end.
        if (ChronoUnit.DAYS.between(LATEST_COMIC_STRIP_DATE_KNOWN.plusDays(1), candidate.plusDays(1)) > 0) {
            printlnInfo("Binary searching for a newer latest comic strip in range " +
                    LATEST_COMIC_STRIP_DATE_KNOWN.plusDays(1) + ".." + candidate);

            binarySearchResult = getLatestComicStripDateBinarySearch(
                    LATEST_COMIC_STRIP_DATE_KNOWN.plusDays(1),
                    candidate.plusDays(1)
            );
        }

        // The binary search returns null when no date after the known one is online, so the known
        // date is the fallback.
        LocalDate result = binarySearchResult != null ? binarySearchResult : LATEST_COMIC_STRIP_DATE_KNOWN;
        printlnDebug("Latest comic strip is from " + result);

        return result;
    }

    /**
     * Returns the most recent date in interval {@code fromDate..toDate} of dates with a comic strip. The dates need
     * not be consecutive.
     * <p>
     * The method uses a binary search to find the correct date. This implies that for all dates in the specified
     * interval {@code x} and {@code y} with {@code x<y} if a comic strip exists for {@code y} then there must exist a
     * comic strip for {@code x}.
     *
     * @param fromDate start date
     * @param toDate   exclusive end date
     * @return most recent date in interval {@code fromDate..toDate} of dates with a comic strip, or {@code null} if
     * no comic strip exists for any date in the specified interval
     */
    private static LocalDate getLatestComicStripDateBinarySearch(LocalDate fromDate, LocalDate toDate) {
        LocalDate min = fromDate;
        LocalDate max = toDate;
        LocalDate middle;
        LocalDate result = null;

        // Invariant: every date before min was found online or precedes fromDate, and max and all
        // later dates count as offline. Each step shrinks min..max, because middle always lies
        // before max and min moves past middle, so the loop ends.
        while ((middle = getMiddle(min, max)) != null) {
            if (isComicStripOnline(middle)) {
                result = middle;
                min = middle.plusDays(1);
            }
            else
                max = middle;
        }

        return result;
    }

    /**
     * Returns the date that would be in the middle of an interval. In general, this would be the mean date but as
     * there are no time components the exact mean is not always possible.
     *
     * @param fromDate start date
     * @param toDate   exclusive end date
     * @return middle date, or {@code null} if the interval is empty
     */
    private static LocalDate getMiddle(LocalDate fromDate, LocalDate toDate) {
        if (fromDate.compareTo(toDate) >= 0)
            return null;

        // For a range of 5 days the middle is 2 days after fromDate. For a single day it is
        // fromDate itself; it is never toDate.
        return fromDate.plusDays(ChronoUnit.DAYS.between(fromDate, toDate) / 2);
    }

    /**
     * Returns whether a comic strip exists online for the specified date.
     *
     * @param date date; must not be {@code null}
     * @return whether a comic strip exists online for the specified date
     */
    private static boolean isComicStripOnline(LocalDate date) {
        // Known-missing dates count as online. Otherwise a gap would mislead the binary search,
        // which assumes every date before an online date is online too.
        if (KNOWN_MISSING_COMIC_STRIPS.contains(date))
            return true;

        // Opening the stream is enough to probe. Any IOException, including an HTTP error status
        // or a network failure, counts as offline.
        try (InputStream inputStream = new URL(FORMATTER_COMIC_STRIP_URL.format(date)).openStream()) {
            printlnDebug(date + " is online");
            return true;
        }
        catch (IOException ignored) {
            printlnDebug(date + " is offline");
            return false;
        }
    }

    /**
     * Creates a web site.
     *
     * @param siteName    name of the web site
     * @param daysAhead   maximum number of days into the future to include in the index
     * @param linkFunction function for creating links to comic strips
     * @throws IOException if an IO error occurs
     */
    private void createWebSite(String siteName, Integer daysAhead, Function<LocalDate, String> linkFunction) throws IOException {
        // The online site links to remote files, so it extends past greatestDateIncl by daysAhead
        // and is then rounded up to the end of that month. With 14 days and greatestDateIncl on
        // the 20th of a 30-day month, the 4th of the next month is reached, and the range ends on
        // that month's last day. The local site stops exactly at greatestDateIncl.
        LocalDate adjGreatestDateIncl = daysAhead != null ?
                this.greatestDateIncl.plusDays(daysAhead).with(TemporalAdjusters.lastDayOfMonth()) :
                this.greatestDateIncl;

        printlnInfo("Creating web site for date range " + FIRST_COMIC_STRIP_DATE + ".." + adjGreatestDateIncl + ": \"" + getIndexFileName(siteName) + "\"");

        Files.createDirectories(this.targetDir.resolve(siteName));

        createStyles(siteName);

        // Ascending order is required by the skip rule in createMonthPage: a month is checked
        // before the page of the following month is written.
        for (Iterator<YearMonth> iterMonth = createStreamOfMonths(adjGreatestDateIncl).iterator(); iterMonth.hasNext(); ) {
            YearMonth yearMonth = iterMonth.next();
            createMonthPage(siteName, yearMonth, adjGreatestDateIncl, AUTO_SKIP_FULL_MONTH_PAGES, linkFunction);
        }

        // The index is written after all month pages and from the same adjusted end date, so its
        // month links match the pages created.
        createIndexPage(siteName, adjGreatestDateIncl);
    }

    private void createStyles(String siteName) throws IOException {
        String styles_rc = "templates/" + STYLES_FILE_NAME;

        Path targetStylesFile = getStylesFile(siteName);
        // The stylesheet is copied to a temporary file beside the target and then moved over it,
        // so a failed copy leaves the previous stylesheet untouched.
        Path targetStylesTmpFile = targetStylesFile.getParent().resolve(targetStylesFile.getFileName() + TEMP_FILE_NAME_SUFFIX);

        targetStylesTmpFile.toFile().deleteOnExit();

        try (ReadableByteChannel sRsc = Channels.newChannel(QuaroTec.class.getResourceAsStream(styles_rc));
             SeekableByteChannel sTmpFile = Files.newByteChannel(
                     targetStylesTmpFile,
                     StandardOpenOption.CREATE,
                     StandardOpenOption.TRUNCATE_EXISTING,
                     StandardOpenOption.WRITE
             )) {
            copy(sRsc, sTmpFile);
        }

        Files.move(targetStylesTmpFile, targetStylesFile, StandardCopyOption.REPLACE_EXISTING);
    }

    private Path getStylesFile(String siteName) {
        return this.targetDir.resolve(siteName).resolve(STYLES_FILE_NAME);
    }

    private void createMonthPage(String siteName, YearMonth yearMonth, LocalDate greatestDateIncl, boolean autoSkipFullMonthPages, Function<LocalDate, String> linkFunction) throws IOException {
        String month_rc = "templates/month.xhtml";

        Path targetMonthFile = getMonthFile(siteName, yearMonth);
        Path targetMonthTmpFile = this.targetDir.resolve(targetMonthFile.getFileName() + TEMP_FILE_NAME_SUFFIX);
        Path nextMonthFile = getMonthFile(siteName, yearMonth.plusMonths(1));

        boolean accessKeysNavigation = true;

        if (autoSkipFullMonthPages) {
            // Month pages are created in ascending order. When a new month first appears, its
            // predecessor still sees no next page and is rewritten with the forward link. After
            // that both pages exist, and the older one is skipped on later runs.
            if (existsAndIsNotDirectory(targetMonthFile) && existsAndIsNotDirectory(nextMonthFile))
                // both this and the following month page exist, so this page is already complete
                return;
        }

        targetMonthTmpFile.toFile().deleteOnExit();

        try (ReadableByteChannel mRsc = Channels.newChannel(QuaroTec.class.getResourceAsStream(month_rc));
             BufferedReader rIn = new BufferedReader(Channels.newReader(mRsc, WEB_SITE_TEMPLATE_ENCODING_NAME));
             SeekableByteChannel mTmpFile = Files.newByteChannel(
                     targetMonthTmpFile,
                     StandardOpenOption.CREATE,
                     StandardOpenOption.TRUNCATE_EXISTING,
                     StandardOpenOption.WRITE
             );
             BufferedWriter rOut = new BufferedWriter(Channels.newWriter(mTmpFile, WEB_SITE_TEMPLATE_ENCODING_NAME))
        ) {
            String line;
            while ((line = rIn.readLine()) != null) {
                // A placeholder must end its template line. The text before it, usually
                // indentation, becomes the prefix of the generated lines. Lines without a
                // placeholder are copied with a "\n" line end.
                if (line.endsWith(WEB_SITE_TEMPLATE_PLACEHOLDER_TITLE)) {
                    writeMonthTitle(rOut, line.substring(0, line.indexOf(WEB_SITE_TEMPLATE_PLACEHOLDER_TITLE)), yearMonth);
                }
                else if (line.endsWith(WEB_SITE_TEMPLATE_PLACEHOLDER_STYLES)) {
                    writeMonthStyles(rOut, line.substring(0, line.indexOf(WEB_SITE_TEMPLATE_PLACEHOLDER_STYLES)));
                }
                else if (line.endsWith(WEB_SITE_TEMPLATE_PLACEHOLDER_NAVIGATION)) {
                    // Month pages sit in the site subdirectory and the index in the target
                    // directory, hence the "../" prefix.
                    writeMonthNavigation(rOut, line.substring(0, line.indexOf(WEB_SITE_TEMPLATE_PLACEHOLDER_NAVIGATION)), "../" + getIndexFileName(siteName), yearMonth, greatestDateIncl, accessKeysNavigation);
                    // Only the first navigation placeholder of the template gets accesskey
                    // attributes, so each access key maps to a single link on the page.
                    accessKeysNavigation = false;
                }
                else if (line.endsWith(WEB_SITE_TEMPLATE_PLACEHOLDER_HEADING)) {
                    writeMonthHeading(rOut, line.substring(0, line.indexOf(WEB_SITE_TEMPLATE_PLACEHOLDER_HEADING)), yearMonth);
                }
                else if (line.endsWith(WEB_SITE_TEMPLATE_PLACEHOLDER_COMICS)) {
                    writeMonthComicStrips(rOut, line.substring(0, line.indexOf(WEB_SITE_TEMPLATE_PLACEHOLDER_COMICS)), yearMonth, greatestDateIncl, linkFunction);
                }
                else {
                    rOut.write(line);
                    rOut.write("\n");
                }
            }
        }

        // The finished page replaces the old one only after the whole template has been written,
        // so a failed write leaves the earlier page in place.
        Files.move(targetMonthTmpFile, targetMonthFile, StandardCopyOption.REPLACE_EXISTING);
    }

    private void writeMonthTitle(BufferedWriter rOut, String prefix, YearMonth yearMonth) throws IOException {
        rOut.write(prefix + "<title>Garfield " + FORMATTER_MONTH_PAGE_TITLE.format(yearMonth) + "</title>\n");
    }

    private void writeMonthStyles(BufferedWriter rOut, String prefix) throws IOException {
        rOut.write(prefix + "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + STYLES_FILE_NAME + "\" />\n");
    }

    private void writeMonthNavigation(BufferedWriter rOut, String prefix, String indexPage, YearMonth yearMonth, LocalDate greatestDateIncl, boolean includeAccessKeys) throws IOException {
        YearMonth prevYearMonth = yearMonth.minusMonths(1);
        YearMonth nextYearMonth = yearMonth.plusMonths(1);

        String prev = "←&nbsp;(a)&nbsp;" + FORMATTER_MONTH_PAGE_NAVIGATION.format(prevYearMonth);
        String index = "Index&nbsp;(w)";
        String next = FORMATTER_MONTH_PAGE_NAVIGATION.format(nextYearMonth) + "&nbsp;(d)&nbsp;→";

        String indentMore = prefix + "\t";

        rOut.write(prefix + "<p>");
        rOut.write("\n" + indentMore);

        // The backward link exists only from the month of FIRST_COMIC_STRIP_DATE onwards. For the
        // first month the label is written as plain text.
        if (prevYearMonth.compareTo(YearMonth.from(FIRST_COMIC_STRIP_DATE)) >= 0) {
            rOut.write("<a href=\"" + getMonthFileName(prevYearMonth) + "\"");

            if (includeAccessKeys)
                rOut.write(" accesskey=\"a\">");
            else
                rOut.write(">");

            rOut.write(prev + "</a>");
        }
        else {
            rOut.write(prev);
        }

        rOut.write("\n" + indentMore);
        rOut.write("<a href=\"" + indexPage + "\"");

        if (includeAccessKeys)
            rOut.write(" accesskey=\"w\">");
        else
            rOut.write(">");

        rOut.write(index + "</a>");
        rOut.write("\n" + indentMore);

        // The forward link exists only up to the month of greatestDateIncl, the last month page
        // this site gets.
        if (nextYearMonth.compareTo(YearMonth.from(greatestDateIncl)) <= 0) {
            rOut.write("<a href=\"" + getMonthFileName(nextYearMonth) + "\"");

            if (includeAccessKeys)
                rOut.write(" accesskey=\"d\">");
            else
                rOut.write(">");

            rOut.write(next + "</a>");
        }
        else {
            rOut.write(next);
        }

        rOut.write("\n");
        rOut.write(prefix + "</p>\n");
    }

    private void writeMonthHeading(BufferedWriter rOut, String prefix, YearMonth yearMonth) throws IOException {
        rOut.write(prefix + "<h1>" + FORMATTER_MONTH_PAGE_TITLE.format(yearMonth) + "</h1>\n");
    }

    private void writeMonthComicStrips(BufferedWriter rOut, String indent, YearMonth yearMonth, LocalDate greatestDateIncl, Function<LocalDate, String> linkFunction) throws IOException {
        // Covers the whole calendar month, from day 1 up to but excluding day 1 of the next month,
        // so 28 to 31 days. The checks below trim it to the published range.
        for (Iterator<LocalDate> iterDay = createStreamOfDays(yearMonth.atDay(1), yearMonth.plusMonths(1).atDay(1)).iterator(); iterDay.hasNext(); ) {
            LocalDate ld = iterDay.next();

            if (ld.compareTo(FIRST_COMIC_STRIP_DATE) < 0)
                // first day of month with leading non-existing dates
                continue;

            if (ld.compareTo(greatestDateIncl) > 0)
                // beyond last day of greatest comic strip file
                break;

            // Known-missing days get a span with the same "dayN" id an image would have, so
            // in-page anchors work for every day of the month.
            if (!KNOWN_MISSING_COMIC_STRIPS.contains(ld)) {
                rOut.write(indent + "<img");
                rOut.write(" src=\"" + linkFunction.apply(ld) + "\"");
                rOut.write(" id=\"" + FORMATTER_DAY_PAGE_COMIC_STRIP_ID.format(ld) + "\"");
                rOut.write(" alt=\"" + FORMATTER_DAY_PAGE_COMIC_STRIP_ALT_TEXT.format(ld) + "\"");
                rOut.write(" /><br />\n");
            }
            else {
                rOut.write(indent + "<span");
                rOut.write(" id=\"" + FORMATTER_DAY_PAGE_COMIC_STRIP_ID.format(ld) + "\"");
                rOut.write(">");
                rOut.write(FORMATTER_DAY_PAGE_COMIC_STRIP_MISSING.format(ld));
                rOut.write("</span><br />\n");
            }
        }
    }

    private Path getMonthFile(String siteName, YearMonth yearMonth) {
        return this.targetDir.resolve(siteName).resolve(getMonthFileName(yearMonth));
    }

    private String getMonthFileName(YearMonth yearMonth) {
        return FORMATTER_MONTH_PAGE_FILE_NAME.format(yearMonth);
    }

    private void createIndexPage(String siteName, LocalDate greatestDateIncl) throws IOException {
        String index_rc = "templates/index.xhtml";

        Path targetIndexFile = getIndexFile(siteName);
        Path targetIndexTmpFile = this.targetDir.resolve(targetIndexFile.getFileName() + TEMP_FILE_NAME_SUFFIX);

        targetIndexTmpFile.toFile().deleteOnExit();

        try (ReadableByteChannel iRsc = Channels.newChannel(QuaroTec.class.getResourceAsStream(index_rc));
             BufferedReader rIn = new BufferedReader(Channels.newReader(iRsc, WEB_SITE_TEMPLATE_ENCODING_NAME));
             SeekableByteChannel iTmpFile = Files.newByteChannel(
                     targetIndexTmpFile,
                     StandardOpenOption.CREATE,
                     StandardOpenOption.TRUNCATE_EXISTING,
                     StandardOpenOption.WRITE
             );
             BufferedWriter rOut = new BufferedWriter(Channels.newWriter(iTmpFile, WEB_SITE_TEMPLATE_ENCODING_NAME))
        ) {
            String line;
            while ((line = rIn.readLine()) != null) {
                if (line.endsWith(WEB_SITE_TEMPLATE_PLACEHOLDER_TITLE)) {
                    writeIndexTitle(rOut, line.substring(0, line.indexOf(WEB_SITE_TEMPLATE_PLACEHOLDER_TITLE)));
                }
                else if (line.endsWith(WEB_SITE_TEMPLATE_PLACEHOLDER_STYLES)) {
                    writeIndexStyles(rOut, line.substring(0, line.indexOf(WEB_SITE_TEMPLATE_PLACEHOLDER_STYLES)), siteName);
                }
                else if (line.endsWith(WEB_SITE_TEMPLATE_PLACEHOLDER_HEADING)) {
                    writeIndexHeading(rOut, line.substring(0, line.indexOf(WEB_SITE_TEMPLATE_PLACEHOLDER_HEADING)));
                }
                else if (line.endsWith(WEB_SITE_TEMPLATE_PLACEHOLDER_TOC)) {
                    writeIndexToc(rOut, line.substring(0, line.indexOf(WEB_SITE_TEMPLATE_PLACEHOLDER_TOC)), siteName, greatestDateIncl);
                }
                else {
                    rOut.write(line);
                    rOut.write("\n");
                }
            }
        }

        Files.move(targetIndexTmpFile, targetIndexFile, StandardCopyOption.REPLACE_EXISTING);
    }

    private void writeIndexTitle(BufferedWriter rOut, String prefix) throws IOException {
        rOut.write(prefix + "<title>Garfield</title>\n");
    }

    private void writeIndexStyles(BufferedWriter rOut, String prefix, String siteName) throws IOException {
        // The index page sits in the target directory, so its stylesheet and month links point
        // into the site subdirectory. Month pages link back with "../".
        rOut.write(prefix + "<link rel=\"stylesheet\" type=\"text/css\" href=\"" + siteName + "/" + STYLES_FILE_NAME + "\" />\n");
    }

    private void writeIndexHeading(BufferedWriter rOut, String prefix) throws IOException {
        rOut.write(prefix + "<h1>Index</h1>\n");
    }

    private void writeIndexToc(BufferedWriter rOut, String indent, String siteName, LocalDate greatestDateIncl) throws IOException {
        Iterator<Year> iterYear = createStreamOfYears(greatestDateIncl).iterator();
        String indentMore = indent + "\t";

        while (iterYear.hasNext()) {
            Year year = iterYear.next();

            rOut.write(indent + "<h2>" + FORMATTER_YEAR_PAGE_TOC.format(year) + "</h2>\n");

            Iterator<YearMonth> iterMonth = createStreamOfMonths(year.atMonth(1), year.plusYears(1).atMonth(1)).iterator();

            rOut.write(indent + "<p>\n");
            while (iterMonth.hasNext()) {
                YearMonth month = iterMonth.next();

                if (month.compareTo(YearMonth.from(FIRST_COMIC_STRIP_DATE)) < 0)
                    // first year of TOC with leading non-existing months
                    continue;

                // The contents end at the month of greatestDateIncl, matching the last month page
                // created.
                if (month.compareTo(YearMonth.from(greatestDateIncl)) > 0)
                    // beyond last day of greatest comic strip file
                    break;

                rOut.write(indentMore);
                rOut.write("<a href=\"" + siteName + "/" + getMonthFileName(month) + "\">" + FORMATTER_MONTH_PAGE_TOC.format(month) + "</a>");
                rOut.write("\n");
            }

            rOut.write(indent + "</p>\n");
        }
    }

    private Path getIndexFile(String siteName) {
        return this.targetDir.resolve(getIndexFileName(siteName));
    }

    private static String getIndexFileName(String siteName) {
        return siteName + ".xhtml";
    }

    /**
     * Enqueues another download runnable on the specified executor service if the specified iterator has elements.
     *
     * @param service  executor service; must not be {@code null}
     * @param iterator source of local dates to schedule download runnables for; must not be {@code null}
     */
    private void enqueueNextDownloadRunnable(ExecutorService service, Iterator<LocalDate> iterator) {
        // A null result means the shared iterator is exhausted. This works only because the date
        // stream never yields null.
        LocalDate next = getNextSynchronized(iterator);

        if (next == null) {
            // Shutting down here lets queued and running downloads finish, so the awaitTermination
            // loop in downloadComicStripsAndCreateWebSites returns once they have. Tasks that call
            // in later also find the iterator empty and call shutdown again, which then has no
            // further effect.
            service.shutdown();
            return;
        }

        try {
            service.execute(createDownloadRunnable(service, iterator, next));
        }
        catch (RejectedExecutionException ex) {
            // executor service is shutting down, abort creation of new runnables
            if (!service.isShutdown())
                throw ex;
        }
    }

    /**
     * Creates a download {@code Runnable}.
     * <p>
     * The Runnable implicitly calls {@link #enqueueNextDownloadRunnable(ExecutorService, Iterator)} before running the
     * actual download. This ensures that there is always a download Runnable in the queue (unless when the download
     * service is shut down) and also that the actual downloads are started as early as possible.
     *
     * @param service  executor service; must not be {@code null}
     * @param iterator source of local dates to schedule download runnables for; must not be {@code null}
     * @param date     date of the comic strip to download
     * @return download runnable; never {@code null}
     */
    private Runnable createDownloadRunnable(ExecutorService service, Iterator<LocalDate> iterator, LocalDate date) {
        return () -> {
            // The next date is claimed and queued before this download starts, so an idle worker
            // can take it at once. Each task enqueues exactly one successor, and up to
            // CONCURRENT_DOWNLOADS_COUNT downloads run side by side while dates remain.
            enqueueNextDownloadRunnable(service, iterator);
            downloadComicStrip(date);
        };
    }

    /**
     * Gets the next element from the specified iterator, synchronizing on the iterator so that it can be shared by
     * multiple threads.
     *
     * @param iterator iterator; must not be {@code null}
     * @param <T>      element type of {@code iterator}
     * @return next element in iterator, {@code null} if iterator is exhausted
     */
    private static <T> T getNextSynchronized(Iterator<T> iterator) {
        T result;
        // Locking on the shared iterator makes the hasNext/next pair atomic across worker threads.
        // The lazy Files.exists filter of the date stream also runs inside this lock.
        synchronized (iterator) {
            result = iterator.hasNext() ? iterator.next() : null;
        }

        return result;
    }

    /**
     * Creates a stream of {@code Year} objects starting with the year of {@link #FIRST_COMIC_STRIP_DATE} and
     * progressing to the year of a given local date. Both boundary years are inclusive.
     *
     * @param greatestDateIncl inclusive upper bound date; must not be {@code null}
     * @return stream of years; never {@code null}
     */
    private Stream<Year> createStreamOfYears(LocalDate greatestDateIncl) {
        // plusYears(1) turns the inclusive year of greatestDateIncl into the exclusive end the
        // general overload expects.
        return createStreamOfYears(
                Year.from(FIRST_COMIC_STRIP_DATE),
                Year.from(greatestDateIncl).plusYears(1)
        );
    }

    /**
     * Creates a stream of {@code YearMonth} objects starting with the month of {@link #FIRST_COMIC_STRIP_DATE} and
     * progressing to the month of a given local date. Both boundary months are inclusive.
     *
     * @param greatestDateIncl inclusive upper bound date; must not be {@code null}
     * @return stream of months; never {@code null}
     */
    private Stream<YearMonth> createStreamOfMonths(LocalDate greatestDateIncl) {
        // plusMonths(1) turns the inclusive month of greatestDateIncl into the exclusive end the
        // general overload expects.
        return createStreamOfMonths(
                YearMonth.from(FIRST_COMIC_STRIP_DATE),
                YearMonth.from(greatestDateIncl).plusMonths(1)
        );
    }

    /**
     * Creates a stream of {@code LocalDate} objects starting with {@link #FIRST_COMIC_STRIP_DATE} and progressing to
     * a given local date. Both boundary dates are inclusive.
     *
     * @param greatestDateIncl inclusive upper bound date; must not be {@code null}
     * @return stream of dates; never {@code null}
     */
    private Stream<LocalDate> createStreamOfDays(LocalDate greatestDateIncl) {
        // plusDays(1) turns the inclusive greatestDateIncl into the exclusive end the general
        // overload expects.
        return createStreamOfDays(
                FIRST_COMIC_STRIP_DATE,
                greatestDateIncl.plusDays(1)
        );
    }

    /**
     * Creates a stream of {@code Year} objects starting with a {@code fromInclYear} and progressing to a
     * {@code toExclYear}. The start boundary year is inclusive, the end-boundary year is exclusive.
     *
     * @param fromInclYear inclusive start year; must not be {@code null}
     * @param toExclYear   exclusive end year; must not be {@code null}
     * @return stream of years; never {@code null}
     */
    private static Stream<Year> createStreamOfYears(Year fromInclYear, Year toExclYear) {
        // An end equal to the start gives an empty stream. An end before it makes the count
        // negative, and Stream.limit then throws IllegalArgumentException.
        long count = ChronoUnit.YEARS.between(fromInclYear, toExclYear);
        return Stream.iterate(fromInclYear, y -> y.plusYears(1)).limit(count);
    }

    /**
     * Creates a stream of {@code YearMonth} objects starting with a {@code fromInclMonth} and progressing to a
     * {@code toExclMonth}. The start boundary month is inclusive, the end-boundary month is exclusive.
     *
     * @param fromInclMonth inclusive start month; must not be {@code null}
     * @param toExclMonth   exclusive end month; must not be {@code null}
     * @return stream of months; never {@code null}
     */
    private static Stream<YearMonth> createStreamOfMonths(YearMonth fromInclMonth, YearMonth toExclMonth) {
        // An end equal to the start gives an empty stream. An end before it makes the count
        // negative, and Stream.limit then throws IllegalArgumentException.
        long count = ChronoUnit.MONTHS.between(fromInclMonth, toExclMonth);
        return Stream.iterate(fromInclMonth, ym -> ym.plusMonths(1)).limit(count);
    }

    /**
     * Creates a stream of {@code LocalDate} objects starting with a {@code fromInclDate} and progressing to a
     * {@code toExclDate}. The start boundary date is inclusive, the end-boundary date is exclusive.
     *
     * @param fromInclDate inclusive start date; must not be {@code null}
     * @param toExclDate   exclusive end date; must not be {@code null}
     * @return stream of dates; never {@code null}
     */
    private static Stream<LocalDate> createStreamOfDays(LocalDate fromInclDate, LocalDate toExclDate) {
        // An end equal to the start gives an empty stream. An end before the start gives a
        // negative count, and Stream.limit then throws IllegalArgumentException.
        long count = ChronoUnit.DAYS.between(fromInclDate, toExclDate);
        return Stream.iterate(fromInclDate, localDate -> localDate.plusDays(1)).limit(count);
    }

    /**
     * Downloads a comic strip if it doesn't exist.
     *
     * @param date date of the comic strip to download
     */
    private void downloadComicStrip(LocalDate date) {
        Path targetComicStripFile = getComicStripFile(date);
        Path targetComicStripTmpFile = targetComicStripFile.getParent().resolve(targetComicStripFile.getFileName() + TEMP_FILE_NAME_SUFFIX);

        // The date stream filters out existing files but not known-missing dates, so both are
        // checked here.
        if (KNOWN_MISSING_COMIC_STRIPS.contains(date) || Files.exists(targetComicStripFile)) {
            // nothing to download: comic strip is known to be missing or has already been downloaded
        }
        else {
            try {
                printlnInfo("Downloading " + targetComicStripFile.getFileName());

                // Leftover temporary files are removed when the JVM exits normally, including
                // after the shutdown hook has stopped the downloads.
                targetComicStripTmpFile.toFile().deleteOnExit();

                if (!NO_DOWNLOAD) {
                    download(new URL(FORMATTER_COMIC_STRIP_URL.format(date)), targetComicStripTmpFile);
                    // Only a finished download is moved to the final name, so the Files.exists
                    // filter retries failed or interrupted days on the next run. Without
                    // REPLACE_EXISTING, a target that appeared meanwhile makes the move fail,
                    // which is reported as a failed download below.
                    Files.move(targetComicStripTmpFile, targetComicStripFile);
                }
            }
            catch (IOException ex) {
                // Failures are only logged. The day stays without a file and is attempted again on
                // the next run.
                printlnWarning(targetComicStripFile.getFileName() + ": Download failed (" + ex.getClass().getSimpleName() + (ex.getLocalizedMessage() != null ? ": " + ex.getLocalizedMessage() : "") + ")");
            }
        }
    }

    private Path getComicStripFile(LocalDate date) {
        return this.subdirComicStrips.resolve(getComicStripFileName(date));
    }

    private static String getComicStripFileName(LocalDate date) {
        return FORMATTER_DAY_COMIC_STRIP_FILE_NAME.format(date);
    }

    private void download(URL url, Path path) throws IOException {
        try (ReadableByteChannel sIn = Channels.newChannel(url.openStream());
             SeekableByteChannel sOut = Files.newByteChannel(path, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE)) {
            copy(sIn, sOut);
        }
    }

    private static void copy(ReadableByteChannel in, SeekableByteChannel out) throws IOException {
        // Each thread reuses its own buffer, so copy must not be entered again on the same thread
        // while a copy is running.
        ByteBuffer buffer = TL_BYTE_BUFFER.get();

        // read returns -1 only at end of stream; a read of 0 bytes just loops again. The buffer is
        // cleared before every read, so each read starts with an empty buffer.
        while (in.read(clear(buffer)) >= 0) {
            buffer.flip();

            // A channel write may take only part of the buffer, so writing repeats until the
            // buffer is drained.
            while (buffer.position() < buffer.limit())
                out.write(buffer);
        }
    }

    /**
     * Calls {@code buffer.clear()} and returns {@code buffer}. This is useful when both the clearing of the buffer
     * and continuation of method calls on it are desired.
     *
     * @param buffer buffer to be cleared
     * @param <B>    any subtype of {@link Buffer}
     * @return {@code buffer}
     */
    private static <B extends Buffer> B clear(B buffer) {
        // Resets position to 0 and limit to capacity. Returning the same buffer lets the call sit
        // inside in.read(...).
        buffer.clear();
        return buffer;
    }

    private static boolean existsAndIsNotDirectory(Path path, LinkOption... options) {
        return Files.exists(path, options) && !Files.isDirectory(path, options);
    }

    private static void printlnError(String message) {
        // All levels go to standard output. The prefixes are padded to the same width so messages
        // line up.
        System.out.println("ERROR  " + message);
    }

    private static void printlnWarning(String message) {
        System.out.println(" WARN  " + message);
    }

    private static void printlnInfo(String message) {
        System.out.println(" INFO  " + message);
    }

    private static void printlnDebug(String message) {
        if (DEBUG)
            System.out.println("DEBUG  " + message);
    }

}
