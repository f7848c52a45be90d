/*
 * In zip mode, builds a fixed chain of steps and hands one shared ZipContainer to the first of
 * them; each step adds file groups to that container. In any other mode it passes the gear on to
 * the next command-line link. The two injected steps fill fixed slots in the chain, and
 * getEmptyZipLink supplies a step that only forwards. ZipCreate sits last, writes the archive and
 * throws BootStopRequest, which leaves this method through the chain's nested calls.
 */
package oracle.commonx.config.links;

import java.util.Arrays;
import java.util.List;

import oracle.commons.config.CommonGear;
import oracle.commons.config.CommonSettings;
import oracle.commons.pojo.CommonConfig;
import oracle.commonx.config.CLILink;
import oracle.commonx.config.links.ziplinks.ZipCfgtoollogs;
import oracle.commonx.config.links.ziplinks.ZipConfigFile;
import oracle.commonx.config.links.ziplinks.ZipConfigPointersFile;
import oracle.commonx.config.links.ziplinks.ZipContainer;
import oracle.commonx.config.links.ziplinks.ZipExclusionList;
import oracle.commonx.config.links.ziplinks.ZipInitSettings;
import oracle.commonx.config.links.ziplinks.ZipLink;
import oracle.commonx.config.links.ziplinks.ZipSID;
import oracle.commonx.config.links.ziplinks.ZipTraceLogs;
import oracle.commonx.io.StdUtil;

public class ZipMaker<GEAR extends CommonGear<?, ?, ?, ?>, CONFIG extends CommonConfig, SETTINGS extends CommonSettings<CONFIG, ?, ?>> extends CLILink<GEAR> {

    private final ZipLink<GEAR, SETTINGS> pfileLink;
    private final ZipLink<GEAR, SETTINGS> datapatchLink;

    public ZipMaker(final ZipLink<GEAR, SETTINGS> pfileLink, final ZipLink<GEAR, SETTINGS> datapatchLink) {
        super();

        this.pfileLink = pfileLink;
        this.datapatchLink = datapatchLink;
    }

    @Override
    public void process(final GEAR gear) {

        if (gear.isDebug()) {
            StdUtil.errPrintln(this.getClass().getName());
        }

        // Any mode other than zip goes straight on to the next link and builds nothing.
        if (!gear.isZip()) {
            nextLink(gear);
            return;
        }

        // The exclusion list file lies in the global log directory; no settings exist in zip mode.
        ZipExclusionList.getInstance(gear.getGlobalLogsBase());
        final ZipContainer<GEAR, SETTINGS> zipContainer = new ZipContainer<>(gear);
        // List order fixes the order in which wrappers reach the container, and so the order of
        // entries in the archive. ZipCreate must stay last, since it writes from what the earlier
        // steps gathered and never forwards.
        final List<ZipLink<GEAR, SETTINGS>> links = Arrays.asList(
                                                        new ZipInitSettings<GEAR, SETTINGS>(),
                                                        new ZipConfigFile<GEAR, SETTINGS>(),
                                                        new ZipConfigPointersFile<GEAR, SETTINGS>(),
                                                        new ZipCfgtoollogs<GEAR, SETTINGS>(),
                                                        new ZipSID<GEAR, SETTINGS>(),
                                                        pfileLink,
                                                        new ZipTraceLogs<GEAR, CONFIG, SETTINGS>(),
                                                        datapatchLink,
                                                        new ZipCreate<GEAR, SETTINGS>());

        // Links each step to the one after it: with nine steps, indices 0 to 7 get successors 1 to
        // 8 and the last gets none.
        for (int i = 0; i < links.size() - 1; i++) {
            links.get(i).setNextLink(links.get(i+1));
        }

        // The whole chain runs inside this call, each step calling the next.
        links.get(0).process(zipContainer);
    }

    public static <GEAR extends CommonGear<?, ?, ?, ?>, SETTINGS extends CommonSettings<?, ?, ?>> ZipLink<GEAR, SETTINGS> getEmptyZipLink() {
        return new ZipLink<GEAR, SETTINGS>() {
            @Override
            public void process(final ZipContainer<GEAR, SETTINGS> zipContainer) {
                nextLink(zipContainer);
            }
        };
    }
}
