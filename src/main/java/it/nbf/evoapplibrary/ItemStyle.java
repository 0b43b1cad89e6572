package it.nbf.evoapplibrary;

/**
 * Stile di visualizzazione di una voce
 *
 */

public class ItemStyle {
	
	/* variabili di classe */
		
	private String code;
	private String title;
	private String iconName;
	private String iconPath;
	private String colorA;
	private String colorB;
	private String colorC;
	private String colorD;

	private String statusIcon;
	private String detail;
	private String subtitle;
	private String badge;
	private String hint;
	private String label;
	private String note;
	private String mode;
	private String tag;
	private String urlPath;
	private String targetPath;
	private String label1;
	private String label2;

	private String firstSpec;
	private String secondSpec;
	private String thirdSpec;
	private String fourthSpec;
	private String fifthSpec;
	
	private String fifthText;
	
	private Integer firstSize;
	private Integer secondSize;
	private Integer thirdSize;
	private Integer fourthSize;
	private Integer fifthSize;
	
	private Boolean firstVisible;
	private Boolean secondVisible;
	private Boolean thirdVisible;
	private Boolean fourthVisible;
	private Boolean fifthVisible;
	
	private String fourthText;
	private String firstText;
	private String secondText;
	private String thirdText;
	
	/**
	 * Used only for isTablet: every text size is doubled on tablets.
	 */
	private BaseActivity context;
	
	/* costruttori */

	public ItemStyle(String code, String title, String iconName, String iconPath, String colorA, String colorB, String colorC, String colorD, String statusIcon, String label, String tag, String note, String urlPath, String targetPath,
			String subtitle, String firstSpec, String badge, String secondSpec, String hint, String thirdSpec, String detail, String fourthSpec, String mode, String fifthSpec, String label1, String label2, BaseActivity context) {

		// Values are stored as given. The five spec strings are read only in parseSpecs, which
		// must run before any size, visibility or text getter; until then those getters return
		// null.
		this.code = code;
		this.title = title;
		this.iconName = iconName;
		this.iconPath = iconPath;
		this.colorA = colorA;
		this.colorB = colorB;
		this.colorC = colorC;
		this.colorD = colorD;
		this.statusIcon = statusIcon;
		this.label = label;
		this.tag = tag;
		this.note = note;
		this.urlPath = urlPath;
		this.targetPath = targetPath;
		this.subtitle = subtitle;
		this.firstSpec = firstSpec;		
		this.badge = badge;
		this.secondSpec = secondSpec;
		this.hint = hint;
		this.thirdSpec = thirdSpec;
		this.detail = detail;
		this.fourthSpec = fourthSpec;
        this.mode = mode;
        this.fifthSpec = fifthSpec;
        this.label1 = label1;
		this.label2 = label2;
		this.context = context;
	}

	/**
	 * Maps a size code to a text size: S gives 13, M 15, L 17, and any other code 13. Each is
	 * doubled on tablets, so L gives 34. A null code throws NullPointerException.
	 */
	public Integer sizeFor(String size) {
		if (size.equals("S"))
			return (int) (context.isTablet() ? (13*2) : 13);
		else if (size.equals("M"))
			return (int) (context.isTablet() ? (15*2) : 15);
		else if (size.equals("L"))
			return (int) (context.isTablet() ? (17*2) : 17);
		else 
			return (int) (context.isTablet() ? (13*2) : 13);
	}
	
	public String getCode() {
		return code;
	}	

	public String getSubtitle() {
		return subtitle;
	}
	
	public String getBadge() {
		return badge;
	}

	public String getHint() {
		return hint;
	}
	
	public String getDetail() {
		return detail;
	}	
	
	public String getMode() {
		return mode;
	}	
	
	/* ogni specifica ha la forma "dimensione|visibile|testo" */
	public void parseSpecs() {

		// Defaults are set first, so a spec with fewer than three fields keeps them. Only the
		// first element is visible by default, and the fourth and fifth default to size 15.
		firstSize = (context.isTablet() ? (int) (13*2) : 13);
		firstVisible = true;
		firstText = "";

		secondSize = (context.isTablet() ? (int) (13*2) : 13);
		secondVisible = false;
		secondText = "";

		thirdSize = (context.isTablet() ? (int) (13*2) : 13);
		thirdVisible = false;
		thirdText = "";
		
		fourthSize = (context.isTablet() ? (int) (15*2) : 15);
		fourthVisible = false;
		
		fifthSize = (context.isTablet() ? (int) (15*2) : 15);
		fifthVisible = false;
		fifthText = "";
		
		// The default depends on colorD: "A" and "D" select fixed values and anything else gives
		// "000000". colorD must not be null, or this throws before any spec is read.
		fourthText = (colorD.equals("A") ? "2DAA39" : (colorD.equals("D") ? "FF4250" : "000000"));
		
		try {
			// The -1 limit keeps trailing empty fields, so "M|S|" yields three tokens with empty
			// text, and tokens after the third are ignored. For example "L|N|Total" gives size 17
			// (34 on a tablet), hidden, with text "Total".
			String[] tokens = firstSpec.split("\\|", -1);
            for (int i = 0; i < tokens.length; i++) {
            	if (i==0) {
            		try {
            			firstSize = sizeFor(tokens[i]);
            		}
            		catch(Exception ex) {
            			firstSize = (context.isTablet() ? (int) (13*2) : 13);
            		}
            	}
            	else if (i==1) {
            		// Only the exact value "N" hides the element; an empty or any other value
            		// shows it.
            		firstVisible = (!tokens[i].equals("N"));
            	}
            	else if (i==2) {
            		firstText = tokens[i];
            	}
            }
		}
		catch(Exception ex) {
    		// Reached when the spec is null: the defaults set above are restored.
    		firstSize = (context.isTablet() ? (int) (13*2) : 13);
    		firstVisible = true;
    		firstText = "";
		}

		try {
			String[] tokens = secondSpec.split("\\|", -1);
            for (int i = 0; i < tokens.length; i++) {
            	if (i==0) {
            		try {
            			secondSize = sizeFor(tokens[i]);
            		}
            		catch(Exception ex) {
            			secondSize = (context.isTablet() ? (int) (13*2) : 13);
            		}
            	}
            	else if (i==1) {
            		secondVisible = (!tokens[i].equals("N"));
            	}
            	else if (i==2) {
            		secondText = tokens[i];
            	}
            }
		}
		catch(Exception ex) {
    		secondSize = (context.isTablet() ? (int) (13*2) : 13);
    		secondVisible = false;
    		secondText = "";
		}
		
		try {
			String[] tokens = thirdSpec.split("\\|", -1);
            for (int i = 0; i < tokens.length; i++) {
            	if (i==0) {
            		try {
            			thirdSize = sizeFor(tokens[i]);
            		}
            		catch(Exception ex) {
            			thirdSize = (context.isTablet() ? (int) (13*2) : 13);
            		}
            	}
            	else if (i==1) {
            		thirdVisible = (!tokens[i].equals("N"));
            	}
            	else if (i==2) {
            		thirdText = tokens[i];
            	}
            }
		}
		catch(Exception ex) {
    		thirdSize = (context.isTablet() ? (int) (13*2) : 13);
    		thirdVisible = false;
    		thirdText = "";
		}
		
		try {
			String[] tokens = fourthSpec.split("\\|", -1);
            for (int i = 0; i < tokens.length; i++) {
            	if (i==0) {
            		try {
            			fourthSize = sizeFor(tokens[i]);
            		}
            		catch(Exception ex) {
            			fourthSize = (context.isTablet() ? (int) (13*2) : 13);
            		}
            	}
            	else if (i==1) {
            		fourthVisible = (!tokens[i].equals("N"));
            	}
            	else if (i==2) {
            		fourthText = tokens[i];
            	}
            }
		}
		catch(Exception ex) {
    		// A null fourthSpec gives size 13 and empty text, replacing the size 15 and the
    		// colorD-based text set above.
    		fourthSize = (context.isTablet() ? (int) (13*2) : 13);
    		fourthVisible = false;
    		fourthText = "";
		}

		try {
			String[] tokens = fifthSpec.split("\\|", -1);
            for (int i = 0; i < tokens.length; i++) {
            	if (i==0) {
            		try {
            			fifthSize = sizeFor(tokens[i]);
            		}
            		catch(Exception ex) {
            			fifthSize = (context.isTablet() ? (int) (13*2) : 13);
            		}
            	}
            	else if (i==1) {
            		fifthVisible = (!tokens[i].equals("N"));
            	}
            	else if (i==2) {
            		fifthText = tokens[i];
            	}
            }
		}
		catch(Exception ex) {
    		fifthSize = (context.isTablet() ? (int) (13*2) : 13);
    		fifthVisible = false;
    		fifthText = "";
		}
	}
	
	public Integer getFirstSize() {
		return firstSize;
	}
	
	public Boolean getFirstVisible() {
		return firstVisible;
	}
	
	public String getFirstText() {
		return firstText;
	}

	public Integer getSecondSize() {
		return secondSize;
	}
	
	public Boolean getSecondVisible() {
		return secondVisible;
	}
	
	public String getSecondText() {
		return secondText;
	}

	public Integer getThirdSize() {
		return thirdSize;
	}
	
	public Boolean getThirdVisible() {
		return thirdVisible;
	}
	
	public String getThirdText() {
		return thirdText;
	}

	public Integer getFourthSize() {
		return fourthSize;
	}
	
	public Boolean getFourthVisible() {
		return fourthVisible;
	}
	
	public String getFourthText() {
		return fourthText;
	}

	public Integer getFifthSize() {
		return fifthSize;
	}
	
	public Boolean getFifthVisible() {
		return fifthVisible;
	}
	
	public String getFifthText() {
		return fifthText;
	}

	public String getStatusIcon() {
		return statusIcon;
	}

	public String getUrlPath() {
		return urlPath;
	}
	
	public String getTargetPath() {
		return targetPath;
	}
	
	public String getLabel2() {
		return label2;
	}
}
