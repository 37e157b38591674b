/**
 * A screen built from the packed resource, acting on the commands (event 265) of its items, and
 * the team data.
 */
public class Assets extends Widget
{
	/**
	 * Indexed by roster slot 0..4; the first player of a team shows "PG".
	 */
	public	static	String[]	slotLabels = { "PG", "SG", "SF", "PF", "C" };
	private	static	int			userTeam = 0;		// team the user plays, chosen on the main menu
	private	static	boolean		userHome = true;
	/**
	 * Each id is saved as one signed byte, so ids must stay within 0..127 to read back unchanged.
	 */
	private	static	int[]		teamIds = new int[2];	// home and away team of the match

	int						id;

	/**
	 * screenId also names the resource entry, so screen 8 is built from entry "8" of the pack.
	 */
	Assets(int screenId)
	{
		super( null, "/basketball.pak", "" + screenId, false );
		id = screenId;
		rootWidgets.addElement( this );
		GameScreen g = Basketball.game;
		if (8 == id) {
			findChild( 2 ).setText( "Team: " + TEAMS[userTeam][0] );
			findChild( 3 ).setText( userHome ? "Side: Home" : "Side: Away" );
		} else if (11 == id) {
			// the match summary: each player's points, and the player with most steals and blocks
			String s = "";
			for (int t = 0; t < 2; t ++) {
				Player2 d = g.getTopDefender( t );
				s += g.getTeamName( t ) + " " + g.getTeamPoints( t ) + "\nField goals " + g.getTeamPct( t ) + "%\n";
				for (int i = 0; i < 5; i ++) {
					s += g.getPlayer( t, i ).getDisplayName() + " " + g.getPlayerPoints( t, i ) + "\n";
				}
				s += "Steals and blocks " + d.getDisplayName() + " " + (d.getSteals() + d.getBlocks()) + "\n\n";
			}
			findChild( 20 ).setText( s );
		} else if ((id >= 38) && (id <= 42)) {
			// violation notices close by themselves
			BasketballCanvas.register( this, 2000 );
		}
		show();
	}

	private void close()
	{
		hide();
		if (this == Basketball.currentScreen) {
			Basketball.currentScreen = null;
		}
	}

	public int handleEvent(int evt, int n1, int n2)
	{
		// Any timer tick closes a violation notice, so it stays up for one 2000 ms period.
		if ((516 == evt) && (id >= 38) && (id <= 42)) {
			close();
			return 1;
		}
		if (265 != evt) {
			return super.handleEvent( evt, n1, n2 );
		}
		GameScreen g = Basketball.game;
		// Code 87 is tested before the per-screen branches, so it quits from any screen that has
		// that item.
		if (87 == n1) {
			// quit the match (pause screen) or leave the results
			g.handleEvent( 265, 87, 0 );
		} else if (8 == id) {
			if (1 == n1) {
				// The user's side gets userTeam and the other side the other team; userTeam 1
				// playing away gives teamIds {0, 1}.
				teamIds[userHome ? 0 : 1] = userTeam;
				// 1 - userTeam names a team only while TEAMS holds exactly two.
				teamIds[userHome ? 1 : 0] = 1 - userTeam;
				startMatch( new GameScreen( userHome ), false );
			} else if (2 == n1) {
				userTeam = (userTeam + 1) % TEAMS.length;
				findChild( 2 ).setText( "Team: " + TEAMS[userTeam][0] );
			} else if (3 == n1) {
				userHome = !userHome;
				findChild( 3 ).setText( userHome ? "Side: Home" : "Side: Away" );
			} else if (4 == n1) {
				// A match is built here only to look for a save; without one its store is closed
				// and it is hidden again.
				g = new GameScreen( true );
				if (g.hasSave()) {
					// the team ids follow the complete flag of the save
					byte[] ids = new byte[2];
					// After the ids are read, the record is rewound to offset 0 so the chunk
					// loading in startMatch starts at the beginning.
					Widget.seekRecord( 0, 2043 );
					Widget.readBytes( ids, 2 );
					Widget.seekRecord( 0, 0 );
					teamIds[0] = ids[0];
					teamIds[1] = ids[1];
					startMatch( g, true );
				} else {
					Widget.closeStore();
					g.hide();
					findChild( 4 ).setText( "No saved game" );
				}
			}
		} else if ((36 == id) || ((37 == id) && (1 == n1))) {
			close();
			g.togglePause();
		} else if (37 == id) {
			// a save is complete only when every chunk is written
			boolean saved = g.beginSave();
			// The loop stops at the first failed chunk, and the return below skips writeSaveFlag
			// and the "Saved" label.
			for (int i = 0; saved && (i < 14); i ++) {
				saved = g.saveNextChunk();
			}
			if (!saved) {
				Widget.closeStore();
				return 1;
			}
			g.writeSaveFlag();
			Widget.openStore( "savegame.dat", false );
			Widget.seekRecord( 0, 2043 );
			Widget.writeBytes( new byte[] { (byte)teamIds[0], (byte)teamIds[1] }, 2 );
			Widget.closeStore();
			findChild( n1 ).setText( "Saved" );
		} else if ((43 == id) || (44 == id)) {
			// On the play screens the item code is the plan code; item 9 sets plan 9.
			g.setPlanCode( n1 );
			close();
		}
		return 1;
	}

	// Loads a match, new or (with a save open) restored, with the overlay's loading steps.
	private void startMatch(GameScreen g, boolean restore)
	{
		close();
		Basketball.game = g;
		Overlay o = Basketball.overlay;
		// A restore reads 14 chunks, as many as a save writes after beginSave; the bar is sized
		// for 16 steps.
		o.totalSteps = 16;
		o.stepOffset = 0;
		o.done = 0;
		if (restore) {
			Basketball.saveStep = 1;
			boolean loaded = g.loadNextChunk();
			g.loadPlayers( teamIds[0], teamIds[1] );
			for (int i = 0; loaded && (i < 13); i ++) {
				loaded = g.loadNextChunk();
			}
			// restoreGame runs even when a chunk failed, before the match is quit below.
			g.restoreGame();
			if (!loaded) {
				// a save that does not read back is dropped as a quit match
				o.totalSteps = 0;
				g.handleEvent( 265, 87, 0 );
				Basketball.currentScreen.findChild( 4 ).setText( "No saved game" );
				return;
			}
		} else {
			g.loadPlayers( teamIds[0], teamIds[1] );
		}
		o.advance();
		g.loadCourtArt();
		o.advance();
		g.loadMedia();
		g.attachImages();
		o.totalSteps = 0;
		// Saves are made from the pause screen, so toggling here resumes the restored match.
		if (restore) {
			g.togglePause();
		} else {
			g.startGame();
		}
	}

	// {name, short name, abbreviation} of each team
	private static final String[][] TEAMS = {
		{ "Nuggets", "Denver", "DEN" },
		{ "Comets", "Capital", "CAP" }
	};

	/**
	 * Slot 0 is home and 1 away; teamId indexes TEAMS, COLORS, RATINGS and NAMES, which must all
	 * have the same length.
	 */
	public static void loadTeam(int teamId, int slot)
	{
		Basketball.teamNames[slot] = TEAMS[teamId][0];
		Basketball.teamShortNames[slot] = TEAMS[teamId][1];
		Basketball.teamAbbrevs[slot] = TEAMS[teamId][2];
		for (int c = 0; c < 7; c ++) {
			for (int k = 0; k < 4; k ++) {
				// The byte cast wraps 0x80..0xff, so 0xfe is stored as -2 and readers must mask
				// with 0xff.
				Basketball.teamColors[slot][c][k] = (byte)COLORS[teamId][c][k];
		}	}
		for (int i = 0; i < 5; i ++) {
			Basketball.rosterRatings[slot][i] = RATINGS[teamId][i][0];
			Basketball.rosterCloseShooting[slot][i] = RATINGS[teamId][i][1];
			Basketball.rosterLongShooting[slot][i] = RATINGS[teamId][i][2];
			Basketball.rosterAggression[slot][i] = RATINGS[teamId][i][3];
			Basketball.rosterSpeed[slot][i] = RATINGS[teamId][i][4];
			Basketball.rosterJumping[slot][i] = RATINGS[teamId][i][5];
			Basketball.rosterPassing[slot][i] = RATINGS[teamId][i][6];
			Basketball.rosterFirstNames[slot][i] = NAMES[teamId][i][0];
			Basketball.rosterLastNames[slot][i] = NAMES[teamId][i][1];
		}
	}

	// palette entries {PLTE index, R, G, B} of the player sheet: jersey shade, trim, main colour, shorts
	// shade, trim, main colour, socks; the main colours (rows 2 and 5) also colour the court
	private static final int[][][] COLORS = {
		{ { 1, 0x0e, 0x22, 0x40 }, { 2, 0xfe, 0xc5, 0x24 }, { 3, 0x4f, 0xa8, 0xe0 }, { 4, 0x0e, 0x22, 0x40 }, { 5, 0xfe, 0xc5, 0x24 }, { 6, 0x1d, 0x42, 0x8a }, { 7, 0xff, 0xff, 0xff } },
		{ { 1, 0x60, 0x00, 0x00 }, { 2, 0xff, 0xff, 0xff }, { 3, 0xc8, 0x14, 0x14 }, { 4, 0x50, 0x00, 0x00 }, { 5, 0xff, 0xff, 0xff }, { 6, 0x30, 0x30, 0x30 }, { 7, 0xff, 0xff, 0xff } }
	};

	// per player, in Player2.configure's order: rating (speed), closeShooting (two-point shooting),
	// longShooting (three-point shooting), aggression (dunks), speed (loose balls), jumping (blocks,
	// jumps), passing (steals)
	private static final byte[][][] RATINGS = {
		{ { 9, 6, 8, 3, 8, 4, 8 }, { 8, 7, 7, 4, 7, 5, 6 }, { 8, 7, 6, 5, 7, 6, 5 }, { 7, 7, 4, 6, 6, 7, 4 }, { 6, 8, 2, 8, 5, 8, 3 } },
		{ { 9, 7, 7, 3, 8, 4, 7 }, { 8, 6, 8, 4, 7, 5, 6 }, { 7, 7, 6, 5, 7, 6, 5 }, { 7, 7, 4, 7, 6, 7, 4 }, { 6, 7, 2, 8, 5, 8, 3 } }
	};

	private static final String[][][] NAMES = {
		{ { "Al", "Burke" }, { "Cy", "Dunn" }, { "Ed", "Fisk" }, { "Gus", "Hale" }, { "Ike", "Jory" } },
		{ { "Ken", "Lamb" }, { "Max", "Nolan" }, { "Otis", "Pratt" }, { "Quinn", "Rook" }, { "Sam", "Tate" } }
	};

	/**
	 * Stops at the first zero byte or at len; {65, 66, 0, 67} with len 4 gives "AB".
	 */
	public static String bytesToString(byte[] b, int len)
	{
		int n = 0;
		while ((n < len) && (0 != b[n])) {
			n ++;
		}
		return new String( b, 0, n );
	}
}
