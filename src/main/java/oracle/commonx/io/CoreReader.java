/*
 * Drains an InputStream on its own thread and sends every line, and optionally every character, to
 * the registered consumers. It also cancels or interrupts the registered futures and threads once
 * the stream ends or reading fails. The builder supplies the stream, the consumers, any extra
 * Closeables, the logger and the newline sequence; the constructor then fixes the read mode and
 * the close order. A consumer that throws is logged and skipped, so the other consumers and the
 * reading go on. startAsynchronousReadThread wires a StringBuffer and an optional append-mode file
 * as line consumers and starts a thread that runs the reader and then closes it.
 */
package oracle.commonx.io;

import static java.util.Collections.emptyList;
import static java.util.Collections.singletonList;
import static java.util.Collections.unmodifiableList;
import static oracle.commons.context.Constants.NEW_LINE;
import static oracle.commons.helpers.Utilities.clearStringBuilder;
import static oracle.commons.helpers.Utilities.getNoLoggingLogger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import oracle.commons.context.Constants;
import oracle.commonx.lang.Language;
import oracle.commonx.logger.UpgLogger;

/**
 * Reads a stream line by line or char by char and hands the data to the registered consumers.
 * Meant to run in its own thread.
 */
public class CoreReader implements Runnable, Closeable {

    private final UpgLogger logger;

    /**
     * Always created. In char mode it is read directly; in line mode it sits under lineReader.
     */
    private final InputStreamReader charReader;
    /**
     * Non-null only when there are no char consumers and char mode was not requested. Its presence
     * is what run uses to choose the mode.
     */
    private final BufferedReader lineReader;

    private final List<Consumer<String>> lineConsumers;
    private final List<Consumer<Character>> charConsumers;

    /**
     * Closing order is lineReader (when present), then charReader, then the caller's extras.
     */
    private final List<Closeable> closeables;

    /**
     * Used only in char mode to split lines. Line mode relies on BufferedReader.readLine, which
     * ends a line at \n, \r or \r\n whatever this value is.
     */
    private final String newLine;

    /**
     * Entries here and in threadsToInterrupt are acted on in run's finally block, so they must be
     * added before the stream ends.
     */
    private final List<Future<?>> futuresToInterrupt = new ArrayList<>();
    private final List<Thread> threadsToInterrupt = new ArrayList<>();

    private static final Language lang = Language.getInstance();

    public CoreReader(CoreReaderBuilder builder) {
        this(builder.stream, builder.lineConsumers, builder.charConsumers, builder.closeables,
                builder.logger, builder.enableCharMode, builder.newLine);
    }

    protected CoreReader(InputStream stream, List<Consumer<String>> lineConsumers, List<Consumer<Character>> charConsumers,
                         List<Closeable> closeables, UpgLogger logger, boolean enableCharMode, String newLine) {

        this.charReader = new InputStreamReader(stream);
        this.lineReader = (charConsumers.size() == 0) && (!enableCharMode) ? new BufferedReader(this.charReader) : null;
        this.lineConsumers = unmodifiableList(lineConsumers);
        this.charConsumers = unmodifiableList(charConsumers);

        List<Closeable> allCloseables = new ArrayList<>();
        if (this.lineReader != null) {
            allCloseables.add(this.lineReader);
        }
        allCloseables.add(this.charReader);
        allCloseables.addAll(closeables);
        this.closeables = unmodifiableList(allCloseables);

        this.logger = logger;
        this.newLine = newLine;

        this.lineConsumers.forEach(newConsumer -> logger.debug(lang.entxt("CR_ADDING_LINE_CONSUMER", newConsumer.getClass().getName())));
        this.charConsumers.forEach(newConsumer -> logger.debug(lang.entxt("CR_ADDING_CHAR_CONSUMER", newConsumer.getClass().getName())));
    }

    @Override
    public final void run() {
        try {
            if (this.lineReader != null) {
                runInLineMode();
            } else {
                final StringBuilder lineBuilder = new StringBuilder();
                try {
                    runInCharMode(lineBuilder);
                } finally {
                    clearStringBuilder(lineBuilder);
                }
            }
            this.logger.info(lang.entxt("CR_FINISHED"));
        } catch (IOException e) {
            this.logger.warn(lang.entxt("CR_EXCEPTION", e.getMessage()), e);
        } finally {
            this.logger.info(lang.entxt("CR_INTERRUPTING"));
            this.futuresToInterrupt.forEach(future -> future.cancel(true));
            this.threadsToInterrupt.forEach(Thread::interrupt);
        }
    }

    private void runInLineMode() throws IOException {
        this.logger.info(lang.entxt("CR_LINE_MODE"));
        String line;
        while ((line = this.lineReader.readLine()) != null) {
            processLine(line);
        }
    }

    private void runInCharMode(StringBuilder lineBuilder) throws IOException {
        this.logger.info(lang.entxt("CR_CHAR_MODE"));
        int c;
        // Each character reaches the char consumers before any line is completed, so they also see
        // the newline characters.
        while ((c = this.charReader.read()) != -1) {
            char chr = (char) c;
            lineBuilder.append(chr);
            processChar(chr);
            // Looks for the newline sequence only where it could end the buffer. With "\r\n", the
            // buffer "ab\r" (length 3, search from 1) has no match; after '\n', "ab\r\n" (length
            // 4, search from 2) matches at 2, so "ab" is sent. While the buffer is shorter than
            // the sequence, the start index is negative and -1 comes back.
            int newLineIdx = lineBuilder.lastIndexOf(this.newLine, lineBuilder.length() - this.newLine.length());
            if (newLineIdx != -1) {
                this.logger.debug(lang.entxt("CR_END_STRING"));
                lineBuilder.delete(newLineIdx, lineBuilder.length());
                processLine(lineBuilder);
                clearStringBuilder(lineBuilder);
            }
        }
        // Sends trailing text that had no final newline once the stream ends.
        if (lineBuilder.length() > 0) {
            processLine(lineBuilder);
            clearStringBuilder(lineBuilder);
        }
    }

    private void processChar(char chr) {
        this.logger.debug(lang.entxt("CR_PROCESSING_CHAR_CONSUMERS", chr));
        for (Consumer<Character> charConsumer : charConsumers) {
            final String className = charConsumer.getClass().getName();
            this.logger.debug(lang.entxt("CR_PROCESSING_CHAR_CONSUMER_CLASS", className));
            try {
                charConsumer.accept(chr);
            } catch (Exception e) {
                this.logger.warn(lang.entxt("CR_CONSUMER_FAILED", className, e.getMessage()), e);
            }
        }
    }

    protected final void processLine(String line) {
        this.logger.debug(lang.entxt("CR_PROCESSING_LINE_CONSUMERS", line));
        for (Consumer<String> lineConsumer : lineConsumers) {
            final String className = lineConsumer.getClass().getName();
            this.logger.debug(lang.entxt("CR_PROCESSING_LINE_CONSUMER_CLASS", className));
            try {
                lineConsumer.accept(line);
            } catch (Exception e) {
                this.logger.warn(lang.entxt("CR_CONSUMER_FAILED", className, e.getMessage()), e);
            }
        }
    }

    /**
     * Overridable entry point for char mode, whereas the String version is final.
     */
    protected void processLine(StringBuilder line) {
        processLine(line.toString());
    }

    public final void addThreadToInterrupt(Thread writerThread) {
        threadsToInterrupt.add(writerThread);
    }

    public final void addFutureToInterrupt(Future<?> future) {
        this.futuresToInterrupt.add(future);
    }

    @Override
    public final void close() throws IOException {
        for (Closeable closeable : this.closeables) {
            closeable.close();
        }
    }

    public static Thread startAsynchronousReadThread(InputStream inputStream, StringBuffer outputBuffer, String fileName,
                                                     UpgLogger logger, List<Consumer<String>> lineConsumers) {
        logger.info(lang.entxt("START"));
        List<Consumer<String>> allLineConsumers = new ArrayList<>();
        // Registered first, so the buffer gets each line before the caller's consumers run.
        allLineConsumers.add(line -> outputBuffer.append(line).append(NEW_LINE));
        allLineConsumers.addAll(lineConsumers);
        final List<Closeable> closeables;
        if (fileName != null) {
            try {
                // Opened in append mode before the thread starts. A failure to open surfaces as
                // IllegalStateException in the caller's thread, and no thread is started.
                final BufferedWriter writer = new BufferedWriter(new FileWriter(fileName, true));
                // Listing the writer as a closeable makes reader.close flush and close the file
                // after the last line.
                closeables = singletonList(writer);
                allLineConsumers.add(line -> {
                    try {
                        writer.write(line);
                        writer.newLine();
                    } catch (IOException e) {
                        logger.warnBoth("IOEXCEPTION_ERROR");
                    }
                });
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        } else {
            closeables = emptyList();
        }
        CoreReader reader = new CoreReaderBuilder(inputStream)
                .setLineConsumers(allLineConsumers)
                .setCloseables(closeables)
                .setLogger(logger)
                .build();
        // Closes the reader only after run returns, so the streams stay open for the whole read.
        // The returned thread can be joined to wait until the buffer and file are complete.
        final Thread t = new Thread(() -> {
            reader.run();
            try {
                reader.close();
            } catch (IOException e) {
                logger.warn(lang.entxt("IOEXCEPTION_ERROR"), e);
            }
        });
        t.start();
        return t;
    }

    @SuppressWarnings("unused")
    public static class CoreReaderBuilder {
        private final InputStream stream;
        private List<Consumer<String>> lineConsumers = emptyList();
        private List<Consumer<Character>> charConsumers = emptyList();
        private List<Closeable> closeables = emptyList();
        private UpgLogger logger = getNoLoggingLogger();
        private String newLine = Constants.NEW_LINE;
        private boolean enableCharMode = false;

        public CoreReaderBuilder(InputStream stream) {
            this.stream = stream;
        }

        public CoreReaderBuilder setLineConsumers(List<Consumer<String>> lineConsumers) {
            this.lineConsumers = lineConsumers;
            return this;
        }

        public CoreReaderBuilder setCharConsumers(List<Consumer<Character>> charConsumers) {
            this.charConsumers = charConsumers;
            return this;
        }

        public CoreReaderBuilder setCloseables(List<Closeable> closeables) {
            this.closeables = closeables;
            return this;
        }

        public CoreReaderBuilder setLogger(UpgLogger logger) {
            this.logger = logger;
            return this;
        }

        public CoreReaderBuilder setNewline(String newLine) {
            this.newLine = newLine;
            return this;
        }

        public CoreReaderBuilder setEnableCharMode(boolean enableCharMode) {
            this.enableCharMode = enableCharMode;
            return this;
        }

        public CoreReader build() {
            return new CoreReader(this);
        }
    }
}
