package oracle.commonx.io.pfile;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Represents a parameter in a PFile
 *
 */
public class PFileEntry implements Serializable {
    /**
     * Any character outside ASCII letters and digits makes getValueAsPFileFormat quote a single
     * value. For example, "300" stays bare and "a_b" becomes "'a_b'".
     */
    private static final Pattern specialChars = Pattern.compile("[^A-Za-z0-9]");

    private static final long serialVersionUID = 4635391457569483152L;

    private final String instance;
    private final String paramName;
    private final List<String> paramValues;
    /**
     * Only read while paramValues is empty. Once paramValues has elements, hasMultipleValues is
     * true and every reader uses the list instead.
     */
    private String paramValue;
    private String paramComment;
    /**
     * A non-null rawComment marks the entry as a comment line. Most accessors then throw
     * UnsupportedOperationException.
     */
    private final String rawComment;

    /**
     * If a parameter has been marked as removed,
     * as the method markAsRemoved has been called
     */
    private boolean removed = false;

    /**
     * Creates a new parameter
     *
     * @param instance           Instance Id
     * @param paramName          Parameter name
     * @param paramValue         Parameter value
     * @param paramValues        List of parameter values
     * @param paramComment       Parameter comment
     * @param rawComment         Line with a comment
     */
    private PFileEntry(String instance, String paramName, String paramValue, List<String> paramValues, 
                        String paramComment, String rawComment) {
        this.instance = instance;
        this.paramName = paramName;
        this.paramValue = paramValue;
        this.paramValues = paramValues;
        this.paramComment = paramComment;
        this.rawComment = rawComment;
    }

    /**
     * Creates a new fully loaded parameter with a single value and a comment
     */
    public static PFileEntry newFullEntryWithComments(String instance, String paramName, String paramValue, 
                                                        String comment) {
        // A fresh modifiable list is needed so that merge and setParamValue can add values later.
        return new PFileEntry(instance, paramName, paramValue, new ArrayList<>(), comment, null);
    }

    public static PFileEntry newFullEntryWithCommentsNValues(String instance, String paramName, List<String> paramValue,
                                                             String comment) {
        // The given list is stored as is, and merge and setParamValue mutate it in place, so it
        // must be modifiable.
        return new PFileEntry(Objects.requireNonNull(instance), paramName, null, paramValue,
                Objects.requireNonNull(comment), null);
    }

    public static PFileEntry newFullEntry(String instance, String paramName, String paramValue) {
        return new PFileEntry(instance, paramName, Objects.requireNonNull(paramValue), new ArrayList<>(),
                null, null);
    }

    public static PFileEntry newFullEntryNValues(String instance, String paramName, List<String> paramValue) {
        return new PFileEntry(Objects.requireNonNull(instance), paramName, null, paramValue,
                null, null);
    }

    public static PFileEntry newEntry(String paramName, String paramValue) {
        return new PFileEntry(null, paramName, Objects.requireNonNull(paramValue), new ArrayList<>(),
                null, null);
    }

    public static PFileEntry newEntryNValues(String paramName, List<String> paramValue) {
        return new PFileEntry(null, paramName, null, paramValue, null, null);
    }

    public static PFileEntry newEntryWithComments(String paramName, String paramValue, String comment) {
        return new PFileEntry(null, paramName, Objects.requireNonNull(paramValue), new ArrayList<>(), Objects.requireNonNull(comment), null);
    }

    public static PFileEntry newEntryWithCommentsNValues(String paramName, List<String> paramValue, String comment) {
        return new PFileEntry(null, paramName, null, paramValue, Objects.requireNonNull(comment), null);
    }

    public static PFileEntry newCommentEntry(String commentLine) {
        // A comment entry holds only its raw line. Name, value and comment stay null.
        return new PFileEntry(null, null, null, Collections.emptyList(), null, commentLine);
    }

    public Optional<String> getInstance() {
        return Optional.ofNullable(instance);
    }

    /**
     * Returns true if the parameters matches this parameter name
     * (partial match not allowed)
     *
     * @param anotherParamName Parameter name to check
     * @return True is they match
     */
    public boolean is(String anotherParamName) {
        return is(anotherParamName, false);
    }

    /**
     * Returns true if the parameters matches this parameter name
     * (partial match not allowed)
     *
     * @param anotherParamName Parameter name to check
     * @param ignoreInstance   Ignores the instance name
     * @return True is they match
     */
    public boolean is(String anotherParamName, boolean ignoreInstance) {
        // A leading "*." is stripped from the argument, so "*.processes" is compared as
        // "processes". An entry whose instance is present and not "*" must match its prefixed
        // name, e.g. "orcl1.processes". All other entries match the bare name. Comparison ignores
        // case.
        if (isACommentLine()) {throw new UnsupportedOperationException();}
        Objects.requireNonNull(anotherParamName);
        final String iParamName;
        if (anotherParamName.startsWith("*.")) {
            int index = anotherParamName.indexOf(".") + 1;
            iParamName = anotherParamName.substring(index);
        } else {
            iParamName = anotherParamName;
        }
        if (!ignoreInstance && (getInstance().isPresent() && !getInstance().get().equals("*"))) {
            return getParamNameWithPrefix().equalsIgnoreCase(iParamName);
        } else {
            return getParamName().equalsIgnoreCase(iParamName);
        }
    }


    public boolean isWithPrefix(String anotherParamName) {
        if (isACommentLine()) {throw new UnsupportedOperationException();}
        Objects.requireNonNull(anotherParamName);
        final String iParamName = anotherParamName;
        if (!getInstance().isPresent()) {
            // An entry without an instance is treated as if it were written "*."; e.g. name
            // "processes" matches "*.processes" but not "processes". An entry with instance "*"
            // already yields "*.processes" from its own prefix.
            return ("*." + getParamNameWithPrefix()).equalsIgnoreCase(iParamName);
        } else {
            return getParamNameWithPrefix().equalsIgnoreCase(iParamName);
        }
    }

    /**
     * Returns true if the parameters matches name of this parameter name
     * (partial match not allowed)
     * Will ignore the instance of the comparison parameter name
     *
     * @param anotherParamName Parameter name to check
     * @return True is they match
     */
    public boolean looksLike(String anotherParamName) {
        if (isACommentLine()) {throw new UnsupportedOperationException();}
        Objects.requireNonNull(anotherParamName);
        final String paramNameTarget;
        // Everything up to the first dot is dropped, so "a.b.c" is compared as "b.c" and
        // "orcl1.processes" as "processes". A name without a dot is compared whole.
        if (anotherParamName.contains(".")) {
            int index = anotherParamName.indexOf(".") + 1;
            paramNameTarget = anotherParamName.substring(index);
        } else {
            paramNameTarget = anotherParamName;
        }
        return getParamName().equalsIgnoreCase(paramNameTarget);
    }

    /**
     * <b>Does not</b> return the parameterName with the instance prefix
     * See: getParamNameWithPrefix
     *
     * @return The Parameter name
     */
    public String getParamName() {
        if (isACommentLine()) {throw new UnsupportedOperationException();}
        return paramName;
    }

    public String getParamValue() {
        if (isACommentLine()) {throw new UnsupportedOperationException();}
        return paramValue;
    }

    public Optional<String> getParamComment() {
        if (isACommentLine()) {throw new UnsupportedOperationException();}
        return Optional.ofNullable(paramComment);
    }

    public List<String> getParamValues() {
        if (isACommentLine()) {throw new UnsupportedOperationException();}
        return paramValues;
    }

    public String getFullParamNoComments() {
        if (isACommentLine()) {throw new UnsupportedOperationException();}
        // For example, instance "*", name "processes" and value "300" give "*.processes=300".
        String paramValue = getValueAsPFileFormat();
        String paramName = getParamNameWithPrefix();
        return String.format("%s=%s", paramName, paramValue);
    }

    public boolean isACommentLine() {return rawComment != null;}

    /**
     * @return The name of a parameter, considering also with the instance id
     */
    public String getParamNameWithPrefix() {
        if (isACommentLine()) {throw new UnsupportedOperationException();}
        if (getInstance().isPresent()) {
            return getInstance().get() + "." + getParamName();
        } else {
            return getParamName();
        }
    }

    /**
     * Merges together two different parameters, keeping the parameter values in a list.
     * This function should be called on two parameters with same name but only different values
     *
     * @param another Another parameter
     */
    public void merge(PFileEntry another) {
        if (isACommentLine()) {throw new UnsupportedOperationException();}
        // Equality is by prefixed name only, so entries with different values can be merged.
        if (another.equals(this)) {
            // The current single value moves into the list first. Otherwise it would be lost once
            // the entry becomes multi-valued.
            if (paramValue != null && !paramValues.contains(paramValue)) {
                paramValues.add(paramValue);
            }
            if (!another.getParamValues().isEmpty()) {
                Set<String> entries = new HashSet<>(paramValues);
                // Returns before the comment handling when every incoming value is already
                // present. In that case the comments are not merged either.
                if (entries.containsAll(another.getParamValues())) {return;}
                for (String newVal : another.getParamValues()) {
                    if (!paramValues.contains(newVal)) {paramValues.add(newVal);}
                }
            } else if (another.getParamValue() != null) {
                if (!paramValues.contains(another.getParamValue())) {paramValues.add(another.getParamValue());}
            }
            if (getParamComment().isPresent()) {
                String thisComment = getParamComment().get();
                if (another.getParamComment().isPresent()) {
                    String anotherComment = another.getParamComment().get();
                    // Avoids duplicates on the parameters merging
                    if (thisComment.contains(anotherComment)) {return;}
                    // For example, "a" merged with "b" gives "a, b". A later merge with "b" then
                    // keeps "a, b" because of the substring check.
                    String newComment = String.format("%s, %s", thisComment, anotherComment);
                    setParamComment(newComment);
                }
            } else if (another.getParamComment().isPresent()) {
                String anotherComment = another.getParamComment().get();
                setParamComment(anotherComment);
            }
        } else {
            throw new IllegalArgumentException("Cannot merge different parameters");
        }
    }

    public String getValueAsPFileFormat() {
        if (isACommentLine()) {throw new UnsupportedOperationException();}
        // An empty single value is quoted too, giving "''". Multiple values are each quoted and
        // joined with a bare comma, e.g. ["a","b"] gives "'a','b'".
        if (getParamValues().isEmpty()) {
            Matcher matcher = PFileEntry.getSpecialCharsPattern().matcher(getParamValue());
            if (matcher.find()) {
                return String.format("'%s'", getParamValue());
            } else if (getParamValue().length() == 0) {
                return String.format("'%s'", getParamValue());
            } else {
                return getParamValue();
            }
        } else {
            return getParamValues().stream().map(val -> String.format("'%s'", val)).collect(Collectors.joining(","));
        }
    }

    public boolean isAnEvent() {
        if (isACommentLine()) {return false;}
        // Locale.ENGLISH keeps the lowercasing independent of the default locale, e.g. a Turkish
        // dotless i.
        return getParamName().toLowerCase(Locale.ENGLISH).equals("event");
    }

    public boolean isHidden() {
        if (isACommentLine()) {return false;}
        // The underscore check is on the bare name, without the instance prefix.
        return getParamName().startsWith("_");
    }

    public boolean containsValue(String value) {
        if (isACommentLine()) {throw new UnsupportedOperationException();}
        // This is a case-insensitive substring match, so "on" matches "CONN". On a multi-valued
        // entry any single element matching is enough.
        String iValue = value.toLowerCase(Locale.ENGLISH);
        if (hasMultipleValues()) {
            return getParamValues().stream().map(val -> val.toLowerCase(Locale.ENGLISH)).anyMatch(e -> e.contains(iValue));
        } else {
            return getParamValue().toLowerCase(Locale.ENGLISH).contains(iValue);
        }
    }

    /**
     * Marks this parameter as removed
     * When it is printed to file / or to String it will be
     * prefixed by a hashtag
     * Doesn't effect the PFile
     */
    public void markAsRemoved() {
        if (isACommentLine()) {throw new UnsupportedOperationException();}
        // Only sets a flag. toString then prefixes the whole line with "#".
        this.removed = true;
    }

    public boolean hasMultipleValues() {
        if (isACommentLine()) {return false;}
        return !(getParamValues().isEmpty());
    }

    /**
     * Gets it as it would be printed in a Pfile
     * @return A PFile Paramater String
     */
    @Override
    public String toString() {
        // The comment is appended before the removal prefix, so a removed entry prints as
        // "#*.processes=300 #note".
        if (isACommentLine()) {return rawComment;}
        String param;
        Optional<String> comment = getParamComment();
        if (comment.isPresent()) {
            param = String.format("%s #%s", getFullParamNoComments(), comment.get());
        } else {
            param = getFullParamNoComments();
        }
        if (isRemoved()) {
            return String.format("#%s", param);
        } else {
            return param;
        }
    }

    @Override
    public int hashCode() {
        // Uses the same key as equals, either the comment line or the prefixed name. Values and
        // comments never affect the hash, so changing them keeps the entry at its place in
        // hash-based collections.
        if (isACommentLine()) {return Objects.hashCode(getCommentLine());}
        return Objects.hashCode(getParamNameWithPrefix());
    }

    /**
     * Two parameters are equal if they have the same name
     */
    @Override
    public boolean equals(Object obj) {
        //Null check
        if (obj == null) {
            return false;
        }
        //Type check
        if (obj.getClass() != getClass()) {
            return false;
        }

        //Self check
        if (this == obj) {
            return true;
        }

        //Name check
        PFileEntry pFileEntry = (PFileEntry) obj;

        if (pFileEntry.isACommentLine()) {
            if (isACommentLine()) {return Objects.equals(pFileEntry.getCommentLine(), getCommentLine());}
            return false;
        }
        return Objects.equals(getParamNameWithPrefix(), pFileEntry.getParamNameWithPrefix());
    }

    public boolean isRemoved() {
        return removed;
    }

    public String getCommentLine() {
        return rawComment;
    }

    /**
     * Replaces the parameter value of this parameter by the specified paramValue
     * If the parameter is a parameter with multiple values, it will remove all the
     * parameter values and just write the paramValue
     * @param paramValue String containing the new paramValue
     */
    public void setParamValue(String paramValue) {
        // A multi-valued entry stays multi-valued with one element, so it keeps being printed
        // quoted. For example, ["a","b"] set to "c" prints "'c'".
        if (this.hasMultipleValues()){
            this.paramValues.clear();
            this.paramValues.add(paramValue);
        } else {
            this.paramValue = paramValue;
        }
    }

    /**
     * Sets the parameter values of this parameter with multiple values
     * by the parameter values of the list. If the parameter does not have multiple
     * values (single value), the method setParamValue should be used instead.
     * @param paramValues List<String> containing the new paramValues of the parameter
     */
    public void setParamValue(List<String> paramValues){
        // The elements are copied into the existing list, not stored by reference.
        this.paramValues.clear();
        this.paramValues.addAll(paramValues);
    }

    public void setParamComment(String paramComment) {
        this.paramComment = paramComment;
    }

    public static Pattern getSpecialCharsPattern() {
        return specialChars;
    }

}
