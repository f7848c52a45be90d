/*
 * Enum of database release versions whose constant names encode the dotted version string.
 */
package oracle.commons.context;

import java.util.List;
import java.util.stream.Collectors;

import oracle.commons.helpers.Utilities;

public enum  Version {
    V101,
    V102,
    V111,
    V11107,
    V112,
    V11203,
    V11204,
    V121,
    V12101,
    V12102,
    V122,
    V12201,
    V12202,
    V18,
    V184,
    V18_14,
    V19,
    V191,
    V192,
    V193,
    V194,
    V19_11,
    V19_12,
    V19_13,
    V19_15,
    V21,
    V211,
    V23,
    V231,
    V234,
    V235,
    V237,
    ;

    public String val(){
        List<Character> chars = name().chars().mapToObj(e->(char)e).collect(Collectors.toList());
        // Names shorter than three characters are rejected because chars.get(2) is needed below.
        if(chars.size() < 3)
            throw new IllegalStateException(name());
        if(!chars.contains('_')) {
            StringBuilder versionStr = new StringBuilder(chars.get(1) + "" + chars.get(2));
            for (int pos = 3; pos < chars.size(); pos++) {
                versionStr.append(".").append(chars.get(pos));
            }
            return versionStr.toString();
        }else{
            return String.join(".", name().substring(1).split("_"));
        }
    }

    /**
     * The dotted value is handed to Utilities with the requested number of dots.
     */
    public String toDotVal(int points){
        return Utilities.convert_version_to_n_dots(this.val(), points);
    }

    public String to0DotVal(){
        return toDotVal(0);
    }

    public String to4DotVal(){
        return toDotVal(4);
    }

}
