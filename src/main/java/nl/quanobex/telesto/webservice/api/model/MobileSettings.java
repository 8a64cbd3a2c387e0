package nl.quanobex.telesto.webservice.api.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Since;

import java.util.ArrayList;
import java.util.List;

public class MobileSettings {
    /**
     * Keys that can appear in listOfDisabledUsecases.
     */
    public static final String USE_CUSTOM_BARCODES = "CUSTOM_BARCODES";
    public static final String MY_ASSETS = "MY_ASSETS";

    public static final String SEARCH_PERSON = "SEARCH_PERSON";
    public static final String CLAIM_NOW = "CLAIM_NOW";
    public static final String MEET_NOW = "MEET_NOW";
    public static final String UPLOAD_PICTURES = "UPLOAD_PICTURES";
    public static final String MY_ACTIONS = "MY_ACTIONS";
    public static final String REPORT_NOW = "REPORT_NOW";
    public static final String EDIT_MY_PERSON_INFO = "EDIT_MY_PERSON";
    public static final String USECASE_THEMING = "THEMING";
    public static final String USECASE_RELOGIN = "FORCE_RELOGIN";
    public static final String USECASE_REPORT_SHOW = "REPORT_SHOW";
    public static final String USECASE_WORK_HOME = "WORK_HOME";
    
    /**
     * The amount of characters after which a search is started automatically
     */
    @Expose 
    @SerializedName("autoSearchCount")
    @Since(1.0d)
    public final int autoSearchCompleteCount;
    
    /**
     * The buttons that will be shown
     */
    @Expose 
    @SerializedName("buttonDetails")
    @Since(1.0d)
    public final List<ButtonDetails> listOfButtons;
    
    /**
     * List of usecases that are disabled
     */
    @Expose 
    @SerializedName("listOfDisabledUsecases")
    @Since(1.0d)
    public final List<String> listOfDisabledUsecases;
    
    /**
     * The constructor to create the mobilesettings class.
     * 
     * @param aAutoSearch The amount of times a the search input needs to be filled before it gets searched without pressing mobile terminal action button.
     * @param aButtonList The list of buttons
     * @param aDisabledList The list of disabled usecases
     */
    public MobileSettings(int aAutoSearch, List<ButtonDetails> aButtonList, List<String> aDisabledList) {
    	// The lists are stored as given, and null is accepted.
    	autoSearchCompleteCount = aAutoSearch;
    	listOfButtons = aButtonList;
    	listOfDisabledUsecases = aDisabledList;
    }
    
    @SuppressWarnings("unused")
    private MobileSettings() {
    	// The defaults apply when Gson deserialises: a count of 4 and empty lists. They hold if
    	// the JSON leaves those keys out.
    	autoSearchCompleteCount = 4;
    	listOfButtons = new ArrayList<ButtonDetails>();
    	listOfDisabledUsecases = new ArrayList<String>();
    }
}
