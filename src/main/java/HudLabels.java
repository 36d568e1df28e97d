/**
 * Holds static counters for four slots and builds four HUD labels. Label 0 is the saved name
 * chosen by labelIndex, and labels 1 to 3 are three localized texts for player plyr, so plyr 2
 * reads texts 76, 77 and 78.
 */
public final class HudLabels
{
	static final int PREFIX_LEN = 3;
	public static boolean raceWon = false;

	public static int[] counts = new int[4];
	public static int slot;
	public static int labelIndex;

	public static final int[] sizes = { 4, 4, 4, 4 };

	public static boolean cupRunning = false;

	public static int cupType = 0;
	public static int racesRun = 0;

	public static int[] scores = new int[4];
	public static int[] timers = new int[4];
	public static int[] offsets = new int[4];
	public static int[] widths = new int[4];

	public static String[] labels = new String[4];

	
	
	public static final void buildLabels( int plyr )
	{
		labels[0] = SaveData.playerNames[labelIndex];
		// texts from index 70 on, three per player
		for(int i = 0; i < PREFIX_LEN; ++i )
			labels[i+1] = LanguageStrings.getText( 70 + (plyr * PREFIX_LEN) + i );
	}
	
	
	
	
}
