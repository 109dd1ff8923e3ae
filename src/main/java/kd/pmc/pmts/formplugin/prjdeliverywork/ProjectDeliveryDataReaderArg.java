/*
 * Plain mutable argument object holding two strings, the matched entry model page and a data mode,
 * each with a getter and setter.
 */
package kd.pmc.pmts.formplugin.prjdeliverywork;

public class ProjectDeliveryDataReaderArg {
    private String mMatchEntryModelPage;
    /**
     * Starts as an empty string, so getmDataMode returns "" until it is set, while the page field
     * stays null until its setter runs.
     */
    private String mDataMode = "";

    /**
     * Get the matched entry model page
     * @return The matched entry model page
     */
    public String getmMatchEntryModelPage() {
        return mMatchEntryModelPage;
    }

    /**
     * Set the matched entry model page
     * @param mMatchEntryModelPage String The new matched entry model page
     */
    public void setmMatchEntryModelPage(String mMatchEntryModelPage) {
        this.mMatchEntryModelPage = mMatchEntryModelPage;
    }

    /**
     * Get the mode of data
     * @return The mode of data
     */
    public String getmDataMode() {
        return mDataMode;
    }

    /**
     * Set the mode of data
     * @param mDataMode String The new value that is the mode of data
     */
    public void setmDataMode(String mDataMode) {
        this.mDataMode = mDataMode;
    }
}
