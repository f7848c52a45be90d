/*
 * Maps console command words to the seven actions, matching typed words without regard to case.
 */
package oracle.upgrade.autoupgrade.utils.security.keystore;

import java.util.Optional;

enum PasswordConsoleOption {
    ADD("add"),
    DELETE("delete"),
    LIST("list"),
    GROUP("group"),
    SAVE("save"),
    HELP("help"),
    EXIT("exit");

    private final String optionString;

    PasswordConsoleOption(String optionString) {
        this.optionString = optionString;
    }

    String getOptionString() {
        return this.optionString;
    }

    /**
     * Returns the first option whose word equals the input ignoring case, so "LIST" gives LIST;
     * null or unknown input gives an empty Optional.
     */
    static Optional<PasswordConsoleOption> getOptionFromInput(String optionParam) {
        if (optionParam == null) {
            return Optional.empty();
        }
        for (PasswordConsoleOption option : PasswordConsoleOption.values()) {
            if (option.optionString.equalsIgnoreCase(optionParam)) {
                return Optional.of(option);
            }
        }
        return Optional.empty();
    }
}
