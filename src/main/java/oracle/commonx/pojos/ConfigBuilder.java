package oracle.commonx.pojos;

import oracle.commons.pojo.CommonConfig;

/**
 * Collects the values of one config file entry and builds the utility's config from them.
 *
 * @param <CONFIG> the config type built
 */
public interface ConfigBuilder<CONFIG extends CommonConfig> {

    /**
     * @return the config made of the values collected so far
     */
    CONFIG build();
}
