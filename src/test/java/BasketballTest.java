/*
 * JUnit entry points that each run, by name, one public static no-argument method of
 * BasketballJobs. The first call starts the headless device and caches the loaded class in a
 * static field, so every later test in the same JVM reuses that one device and MIDlet. A failure
 * inside the invoked method is rethrown as its own cause, so JUnit reports the job's assertion or
 * exception itself.
 */
import java.lang.reflect.InvocationTargetException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet once in MicroEmulator's headless device and runs each test of BasketballJobs
 * through the MIDlet's class loader, which rewrites the game's resource calls as the phone does.
 */
public class BasketballTest
{
	/**
	 * Null until the first run. Once it is set, the device is not started again for the remaining
	 * tests.
	 */
	private static Class<?> jobs;

	/**
	 * Precondition: name must match a public static method of BasketballJobs that takes no
	 * arguments, or getMethod throws NoSuchMethodException.
	 */
	private static void run(String name) throws Throwable
	{
		if (null == jobs) {
			Headless.main( new String[] { "Basketball" } );
			jobs = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass( "BasketballJobs" );
		}
		try {
			// The null target works only because the method is static. Reflection wraps anything
			// the method throws in InvocationTargetException.
			jobs.getMethod( name ).invoke( null );
		} catch (InvocationTargetException e) {
			// Unwrapping lets an AssertionError from the job fail the test as a plain assertion
			// failure rather than as a reflection error.
			throw e.getCause();
		}
	}

	@Test public void mainMenuShows() throws Throwable { run( "mainMenuShows" ); }
	@Test public void matchShowsCourtPlayersAndBall() throws Throwable { run( "matchShowsCourtPlayersAndBall" ); }
	@Test public void clockRuns() throws Throwable { run( "clockRuns" ); }
	@Test public void userMovesWithKeys() throws Throwable { run( "userMovesWithKeys" ); }
	@Test public void userShootsWithFire() throws Throwable { run( "userShootsWithFire" ); }
	@Test public void userChoosesTeamAndSide() throws Throwable { run( "userChoosesTeamAndSide" ); }
	@Test public void zeroPassesWithTheBallAndSwitchesWithout() throws Throwable { run( "zeroPassesWithTheBallAndSwitchesWithout" ); }
	@Test public void doubleTapSpins() throws Throwable { run( "doubleTapSpins" ); }
	@Test public void starShowsPlayerLabels() throws Throwable { run( "starShowsPlayerLabels" ); }
	@Test public void poundCallsPlays() throws Throwable { run( "poundCallsPlays" ); }
	@Test public void fireOnDefenseStealsOrBlocks() throws Throwable { run( "fireOnDefenseStealsOrBlocks" ); }
	@Test public void pauseResumeAndQuit() throws Throwable { run( "pauseResumeAndQuit" ); }
	@Test public void periodEndsAndTieGoesToOvertime() throws Throwable { run( "periodEndsAndTieGoesToOvertime" ); }
	@Test public void matchEndsWithResults() throws Throwable { run( "matchEndsWithResults" ); }
	@Test public void savedMatchResumes() throws Throwable { run( "savedMatchResumes" ); }
	@Test public void noSaveNoResume() throws Throwable { run( "noSaveNoResume" ); }
	@Test public void matchLoadingShowsItsSteps() throws Throwable { run( "matchLoadingShowsItsSteps" ); }
	@Test public void threePointerScoresThreeAndShotClockExpiryGivesTheBallAway() throws Throwable { run( "threePointerScoresThreeAndShotClockExpiryGivesTheBallAway" ); }
	@Test public void outOfBoundsAndBackcourtAreViolations() throws Throwable { run( "outOfBoundsAndBackcourtAreViolations" ); }
	@Test public void looseBallGoesToEachNearbyPlayer() throws Throwable { run( "looseBallGoesToEachNearbyPlayer" ); }
	/**
	 * This is the only test with a timeout. After 20000 ms JUnit fails it, so a blocked store
	 * write cannot hang the run.
	 */
	@Test(timeout = 20000) public void storeWritesAcrossRecords() throws Throwable { run( "storeWritesAcrossRecords" ); }
}
