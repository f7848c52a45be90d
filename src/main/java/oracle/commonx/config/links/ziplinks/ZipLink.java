package oracle.commonx.config.links.ziplinks;

import oracle.commons.config.CommonGear;
import oracle.commons.config.CommonSettings;

/**
 * this class is the blueprint of all the next zip links.
 */
public abstract class ZipLink<GEAR extends CommonGear<?, ?, ?, ?>, SETTINGS extends CommonSettings<?, ?, ?>>{
    /**
     * A null next link ends the chain.
     */
    private ZipLink<GEAR, SETTINGS> nextLink = null;
    
    /**
     * this will set the next zipLink.
     * @param nextLink - the next ziplink to link
     */
    public final void setNextLink(final ZipLink<GEAR,SETTINGS> nextLink) {
        this.nextLink = nextLink;
    }

    /**
     * this will be the link's method which will process this ZipLink.
     * @param zipContainer - the zipcontainer instance which will store all the processed result in this 
     * ZipLink instance.
     */
    public abstract void process(final ZipContainer<GEAR,SETTINGS> zipContainer);
    
    /**
     * this method will return the next link.
     * @return the next link.
     */
    protected ZipLink<GEAR,SETTINGS> getNextLink() {
        return this.nextLink;
    }
    
    /**
     * this method will run the next link of the process method. 
     * @param zipContainer the instance to be used after all the process are done.
     */
    protected void nextLink(final ZipContainer<GEAR,SETTINGS> zipContainer) {
        // Later links run only if process calls this. A link that does not call it stops every
        // link after it. All links share one container.
        if(this.getNextLink() != null) {
            this.getNextLink().process(zipContainer);
        }
    }
}
