/*
 * Holds the raw display data for one list row and turns its five "size|visible|text" specs into
 * font sizes, visibility flags and texts. The constructor only stores its arguments. parseSpecs
 * must run before the size, visibility, text and fourth-colour getters, which otherwise return
 * null. Sizes come from sizeFor, which doubles each value when the context reports a tablet. The
 * fourth spec differs from the others: its third token is a colour, whose default is picked from
 * colorD.
 */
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

	private String status;
	private String fourthValue;
	private String firstValue;
	private String secondValue;
	private String thirdValue;
	private String label;
	private String note;
	private String fifthValue;
	private String tag;
	private String stornoFlag;
	private String stornoLabel;
	private String label1;
	private String rowType;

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
	
	private String fourthColor;
	private String firstText;
	private String secondText;
	private String thirdText;
	
	/**
	 * Consulted only for isTablet, by sizeFor and by the defaults in parseSpecs, so it must be
	 * non-null before either runs.
	 */
	private BaseActivity context;
	
	/* costruttori */

	public ItemStyle(String code, String title, String iconName, String iconPath, String colorA, String colorB, String colorC, String colorD, String status, String label, String tag, String note, String stornoFlag, String stornoLabel,
			String firstValue, String firstSpec, String secondValue, String secondSpec, String thirdValue, String thirdSpec, String fourthValue, String fourthSpec, String fifthValue, String fifthSpec, String label1, String rowType, BaseActivity context) {

		this.code = code;
		this.title = title;
		this.iconName = iconName;
		this.iconPath = iconPath;
		this.colorA = colorA;
		this.colorB = colorB;
		this.colorC = colorC;
		this.colorD = colorD;
		this.status = status;
		this.label = label;
		this.tag = tag;
		this.note = note;
		this.stornoFlag = stornoFlag;
		this.stornoLabel = stornoLabel;
		this.firstValue = firstValue;
		this.firstSpec = firstSpec;		
		this.secondValue = secondValue;
		this.secondSpec = secondSpec;
		this.thirdValue = thirdValue;
		this.thirdSpec = thirdSpec;
		this.fourthValue = fourthValue;
		this.fourthSpec = fourthSpec;
        this.fifthValue = fifthValue;
        this.fifthSpec = fifthSpec;
        this.label1 = label1;
		this.rowType = rowType;
		this.context = context;
	}

	/**
	 * Maps "S", "M" and "L" to 13, 15 and 17 and any other code to 13, doubling each on tablets;
	 * for example "M" on a tablet gives 30. A null code throws NullPointerException.
	 */
	public Integer sizeFor(String size) {
		if (size.equals("S"))
			return (context.isTablet() ? (13*2) : 13);
		else if (size.equals("M"))
			return (context.isTablet() ? (15*2) : 15);
		else if (size.equals("L"))
			return (context.isTablet() ? (17*2) : 17);
		else 
			return (context.isTablet() ? (13*2) : 13);
	}
	
	public String getCode() {
		return code;
	}	

	public String getFirstValue() {
		return firstValue;
	}
	
	public String getSecondValue() {
		return secondValue;
	}

	public String getThirdValue() {
		return thirdValue;
	}
	
	public String getFourthValue() {
		return fourthValue;
	}	
	
	public String getFifthValue() {
		return fifthValue;
	}	
	
	/* ogni specifica ha la forma "dimensione|visibile|testo" */
	public void parseSpecs() {

		// Defaults are set first, so a spec with fewer tokens keeps them. Only the first column
		// starts visible.
		firstSize = (context.isTablet() ? (13*2) : 13);
		firstVisible = true;
		firstText = "";

		secondSize = (context.isTablet() ? (13*2) : 13);
		secondVisible = false;
		secondText = "";

		thirdSize = (context.isTablet() ? (13*2) : 13);
		thirdVisible = false;
		thirdText = "";
		
		fourthSize = (context.isTablet() ? (15*2) : 15);
		fourthVisible = false;
		
		fifthSize = (context.isTablet() ? (15*2) : 15);
		fifthVisible = false;
		fifthText = "";
		
		// This line is outside every try, so colorD must be non-null or parseSpecs throws before
		// any spec is read. "A" and "D" each pick a fixed colour, and any other value picks the
		// third.
		fourthColor = (colorD.equals("A") ? "2DAA39" : (colorD.equals("D") ? "FF4250" : "000000"));
		
		try {
			// The -1 limit keeps trailing empty tokens, so "M||" yields three tokens: size 15,
			// visible, empty text. Tokens past the third are ignored, and a shorter spec such as
			// "L" changes only the size.
			String[] tokens = firstSpec.split("\\|", -1);
            for (int i = 0; i < tokens.length; i++) {
            	if (i==0) {
            		try {
            			firstSize = sizeFor(tokens[i]);
            		}
            		catch(Exception ex) {
            			firstSize = (context.isTablet() ? (13*2) : 13);
            		}
            	}
            	else if (i==1) {
            		// Only an exact "N" hides the column; an empty token or any other value shows
            		// it.
            		firstVisible = (!tokens[i].equals("N"));
            	}
            	else if (i==2) {
            		firstText = tokens[i];
            	}
            }
		}
		catch(Exception ex) {
    		// A null firstSpec throws on split and lands here, restoring the same defaults set
    		// above.
    		firstSize = (context.isTablet() ? (13*2) : 13);
    		firstVisible = true;
    		firstText = "";
		}

		try {
			// Same scheme as the first spec, but the column stays hidden unless a second token
			// other than "N" is given.
			String[] tokens = secondSpec.split("\\|", -1);
            for (int i = 0; i < tokens.length; i++) {
            	if (i==0) {
            		try {
            			secondSize = sizeFor(tokens[i]);
            		}
            		catch(Exception ex) {
            			secondSize = (context.isTablet() ? (13*2) : 13);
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
    		secondSize = (context.isTablet() ? (13*2) : 13);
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
            			thirdSize = (context.isTablet() ? (13*2) : 13);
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
    		thirdSize = (context.isTablet() ? (13*2) : 13);
    		thirdVisible = false;
    		thirdText = "";
		}
		
		try {
			// Here a third token replaces the colour derived from colorD, and an empty third token
			// leaves fourthColor empty. Because split always returns at least one token, the size
			// always comes from sizeFor, so a blank spec gives 13 rather than the 15 set above.
			String[] tokens = fourthSpec.split("\\|", -1);
            for (int i = 0; i < tokens.length; i++) {
            	if (i==0) {
            		try {
            			fourthSize = sizeFor(tokens[i]);
            		}
            		catch(Exception ex) {
            			fourthSize = (context.isTablet() ? (13*2) : 13);
            		}
            	}
            	else if (i==1) {
            		fourthVisible = (!tokens[i].equals("N"));
            	}
            	else if (i==2) {
            		fourthColor = tokens[i];
            	}
            }
		}
		catch(Exception ex) {
    		// A null fourthSpec gives size 13 and an empty colour, replacing the size 15 and the
    		// colorD-based colour set above.
    		fourthSize = (context.isTablet() ? (13*2) : 13);
    		fourthVisible = false;
    		fourthColor = "";
		}

		try {
			// As with the fourth spec, any non-null fifthSpec yields at least one token, so a
			// blank spec sets size 13 through sizeFor instead of keeping the 15 default.
			String[] tokens = fifthSpec.split("\\|", -1);
            for (int i = 0; i < tokens.length; i++) {
            	if (i==0) {
            		try {
            			fifthSize = sizeFor(tokens[i]);
            		}
            		catch(Exception ex) {
            			fifthSize = (context.isTablet() ? (13*2) : 13);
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
    		fifthSize = (context.isTablet() ? (13*2) : 13);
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
	
	/**
	 * Either a colour chosen from colorD or the third token of fourthSpec, depending on how the
	 * fourth spec parsed.
	 */
	public String getFourthColor() {
		return fourthColor;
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

	public String getStatus() {
		return status;
	}

	public String getStornoFlag() {
		return stornoFlag;
	}
	
	public String getStornoLabel() {
		return stornoLabel;
	}
	
	public String getRowType() {
		return rowType;
	}
}
