package oracle.commons.examiner;

import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javax.json.Json;
import javax.json.JsonObjectBuilder;

import oracle.commons.boot.BootSettings;

/**
 * Records how the configuration of a run went (success or the exception that ended it, and the
 * user configuration read) and writes it as JSON to the file the utility names.
 *
 */
public class Examiner
{
    private final Optional<Path> jsonFile;
    /**
     * Stays N/A until configSuccess or configException is called, so a record written before
     * either shows no outcome.
     */
    private String configStatus = "N/A";
    /**
     * A null error or file leaves its key out of the JSON.
     */
    private String configError = null;
    private String configFile = null;


    /**
     * @param jsonFile where writeJson puts the record; empty writes nothing
     */
    public Examiner(Optional<Path> jsonFile)
    {
        this.jsonFile = jsonFile;
    }


    /**
     * The examiner of the utility now set in {@link BootSettings}.
     */
    public static Examiner getExaminer()
    {
        return BootSettings.getOptions().getExaminer();
    }


    public void configSuccess()
    {
        configStatus = "SUCCESS";
        // A later success drops the error of an earlier failure, so only the last outcome is
        // written.
        configError = null;
    }


    public void configException(Exception e)
    {
        configStatus = "FAILURE";
        configError = e.toString();
    }


    public void addConfigFile(String configContent)
    {
        configFile = configContent;
    }


    /**
     * A failure to write is reported on the error stream only, as the run's result must not
     * depend on it.
     */
    public void writeJson()
    {
        if (jsonFile.isEmpty())
        {
            return;
        }
        JsonObjectBuilder builder = Json.createObjectBuilder().add("config_status", configStatus);
        if (configError != null)
        {
            builder.add("config_error", configError);
        }
        if (configFile != null)
        {
            builder.add("config_file", configFile);
        }
        Path file = jsonFile.get();
        try
        {
            // The path is made absolute first, as a bare file name has no parent and
            // createDirectories would get null.
            Files.createDirectories(file.toAbsolutePath().getParent());
            try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8))
            {
                Json.createWriter(writer).write(builder.build());
            }
        }
        catch (IOException e)
        {
            System.err.println("Unable to write [" + file + "]: " + e.getMessage());
        }
    }
}
