/*
 * Parses the patch parameter into an EnumMap of kind to version numbers, with single patch numbers
 * collected under PATCH_NUMBER. The whole value fails with UCM_38 when any item is malformed. Only
 * a fully valid value reaches the builder, which receives the map in one call.
 */
package oracle.patch.config.validators;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import oracle.patch.config.PatchConfigBuilder;
import oracle.patch.config.ValidationSupplier;
import oracle.patch.pojo.PatchApply;

/**
 * Reads what the patch parameter asks to apply: a comma-separated list of RECOMMENDED, BASE_IMAGE,
 * RU, OJVM or OCW (the last three with an optional version after a colon, e.g. RU:19.21) and the
 * numbers of single patches. The builder receives the kinds with their version numbers, the
 * patch numbers under PATCH_NUMBER.
 */
public class PatchApplyValidation extends PatchConfigValidator<Map<PatchApply, List<Integer>>> {

    private PatchApplyValidation(
        final Function<PatchConfigBuilder, Consumer<Map<PatchApply, List<Integer>>>> builderMethod,
        final String value,
        final String prefix,
        final String parameterName) {
        super(value, prefix, parameterName, builderMethod);
    }

    public static ValidationSupplier<PatchApplyValidation> newSupplier(
        final Function<PatchConfigBuilder, Consumer<Map<PatchApply, List<Integer>>>> builderMethod) {
        return (value, prefix, parameterName) -> new PatchApplyValidation(builderMethod, value, prefix, parameterName);
    }

    @Override
    public Optional<String[]> validateAndBuild(final PatchConfigBuilder builder) {
        // The EnumMap iterates in the enum's declaration order. If a kind is repeated, its later
        // version replaces the earlier one.
        final Map<PatchApply, List<Integer>> patchApplyMap = new EnumMap<>(PatchApply.class);
        try {
            // String.split drops trailing empty items, so "RU," yields one item. "RU,,OJVM" yields
            // an empty middle item, which fails at valueOf.
            for (final String item : value.split(",")) {
                // The limit of 2 splits only at the first colon: "RU:19.21" gives ["RU", "19.21"],
                // and "12345" gives ["12345"].
                final String[] kindAndVersion = item.trim().split(":", 2);
                // Digit-only items are patch numbers, and duplicates are kept. A number too large
                // for an int throws NumberFormatException, which is an IllegalArgumentException
                // and so ends in the UCM_38 failure.
                if (kindAndVersion[0].matches("\\d+")) {
                    patchApplyMap.computeIfAbsent(PatchApply.PATCH_NUMBER, k -> new ArrayList<>())
                        .add(Integer.valueOf(kindAndVersion[0]));
                    continue;
                }
                // An unknown name such as "XYZ" makes valueOf throw IllegalArgumentException,
                // which is caught below.
                final PatchApply kind = PatchApply.valueOf(kindAndVersion[0].toUpperCase(Locale.ENGLISH));
                // PATCH_NUMBER cannot be named directly, so only digit items fill that key.
                if (kind == PatchApply.PATCH_NUMBER) {
                    throw new IllegalArgumentException(item);
                }
                final List<Integer> version = new ArrayList<>();
                // Without a colon the list stays empty, meaning no version was given. "RU:19.21"
                // gives [19, 21]. "RU:" splits to [""], whose Integer.valueOf throws.
                if (kindAndVersion.length > 1) {
                    for (final String number : kindAndVersion[1].trim().split("\\.")) {
                        version.add(Integer.valueOf(number));
                    }
                }
                patchApplyMap.put(kind, version);
            }
        } catch (IllegalArgumentException e) {
            // Any bad item discards the whole map, so the builder is left untouched.
            return Optional.of(new String[] {
                lang.entxt("UCM_38", parameterName, value, prefix),
                lang.txt("UCM_38", parameterName, value, prefix)});
        }

        // With no builder method the value is checked but nothing is set.
        getBuilderMethod().ifPresent(
            b -> b.apply(builder).accept(patchApplyMap));

        return Optional.empty();
    }
}
