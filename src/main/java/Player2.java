/*
 * Simulates one basketball player: AI for offense, defense and loose balls, fixed-point movement,
 * sprite animation, and the shot, pass, dunk, steal and block events that hand the ball to
 * Basketball.game. Each frame update(dt) refreshes the basket depth, lets decide (or checkSteal
 * for a user-controlled player) choose a target and action, and integrates velocity into pos;
 * tick() then commits pos to curPos, clamps it and animates, and animation event frames release
 * the ball. Coordinates carry 10 fractional bits, so one court unit is 1024. Exclusive flags are
 * kept by calling the same setter with false on teammates or opponents, so both arrays must be
 * filled first.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;

/**
 * Members are package-private and coordinate through the shared Basketball.game object, which
 * holds the ball's position and state, the carrier, the clocks and the scores that many of these
 * methods read and write.
 */
public class Player2 {

    /**
     * Read only by configure, where maxSpeed and diagonalSpeed are derived from it once, so a
     * later change has no effect until configure runs again.
     */
    private byte rating;             // Sets movement speed
    /**
     * Enters thresholds as (10 - closeShooting), so each point higher lowers the roll a shot must
     * beat; pickPassTarget also ranks teammates by it.
     */
    private byte closeShooting;
    /**
     * In isShotGood it rates three-point attempts, and every branch of shouldShoot uses it; both
     * subtract 2 from it first.
     */
    private byte longShooting;
    /**
     * Widens the dunk range in pickOption: the dunk roll must reach 10 - aggression for the user's
     * team or 11 - aggression otherwise.
     */
    private byte aggression;
    /**
     * Returned by getSpeed; movement speed itself comes from rating.
     */
    private byte speed;
    /**
     * Sets the jump velocity (20000 plus 500 per point) and the block and deflect thresholds, and
     * forms half of getAverageSkill.
     */
    private byte jumping;
    /**
     * Raises a defender's steal threshold by its value, sets the defender's wait after a failed
     * steal and the trapper's wait after a spin, and feeds trySpin and getAverageSkill.
     */
    private byte passing;
    private byte handling;
    /**
     * Game stats are bytes: save writes their low 8 bits and load casts them back, so a count past
     * 127 comes back as a negative value.
     */
    private byte twoPointAttempts;
    private byte threePointAttempts;
    private byte twoPointersMade;
    private byte threePointersMade;
    private byte steals;
    private byte assists;
    private byte rebounds;
    private byte blocks;

    private String firstName;
    private String lastName;

    /**
     * When true and the play is not 15 or 17, update skips decide and runs only checkSteal; it
     * also makes setFacing act at once and lets jumpForBall work at any distance.
     */
    private boolean controlled;
    /**
     * The user's team gets a wider defender radius in isShotGood, no patience penalty, one more
     * dunk roll, and its role-4 callers neither hold their timer nor trigger passes from
     * teammates.
     */
    private boolean userTeam;
    private boolean busy;            // Locked in an action animation
    /**
     * Set through announceBall and cleared by each release method the moment the ball leaves;
     * sendShot, passTo, shootBall, dunk and layup all return early when it is false.
     */
    private boolean hasBall;
    /**
     * Chooses which basket getDepth measures from and whether decide runs updateOffense or
     * updateDefense; announceBall sets it for all ten players.
     */
    private boolean onOffense;
    /**
     * While true, a non-instant setFacing stores the new facing without showing it; animate clears
     * it when an animation completes or the cooldown is at or below zero.
     */
    private boolean pending;
    /**
     * At most one player on the court has it set, through setReceiving; while set, update forces
     * action 0 and tryBlock lets this player catch a ball in state 6.
     */
    private boolean receivingPass;
    /**
     * Set by decide once the player has arrived or its reach test passes with timer run out;
     * checkOrders role 3 and tryShootOrSkip wait on it, and updateOffense clears it while timer is
     * positive.
     */
    private boolean idle;
    /**
     * Marks the one teammate open for a pass; tryPassToOpen and passToOpenOrAhead pass to the
     * first teammate that has it set.
     */
    private boolean canShoot;
    /**
     * Only a player with this set does anything in chaseLooseBall.
     */
    private boolean rebounding;
    /**
     * Set by onTrapped and stored by save; within this class it is only written and saved.
     */
    private boolean wasTrapped;
    /**
     * Set by the passer in reactToCarrier while a pass is in flight, then consumed in animate
     * during the catch (action 12) to start a shot straight away.
     */
    private boolean shotRequested;

    private boolean slowed;          // Halves movement while active
    private int slowTime;            // Remaining time of the slowdown

    /**
     * Position index 0..4 into startSpots, defenseSpots and the play layouts; slot 0 gets special
     * cases in shooting, pass selection and trap handling.
     */
    private int slot;
    /**
     * 1 makes updateDefense press the ball carrier; any other value follows the guarded player,
     * and 0 also drops back to the defense spot when that player is on the positive side*y half.
     */
    private int mode;
    private int play;                // Current play being executed
    private int step;                // Step within the play
    private int lastStep;            // Last loaded step
    /**
     * Counts down once per updateOffense call; loaded from column 2 of the layout row, and while
     * positive it keeps the player from going idle.
     */
    private int timer;
    /**
     * Order code for the current step, from layout column 3 and acted on by checkOrders; a
     * teammate with role 3 is also left out of pass selection.
     */
    private int role;
    /**
     * Passed to aimAt: a slot number, -99 for a rated pick through pickPassTarget, or -999 for the
     * nearest teammate in the facing direction.
     */
    private int passTarget;
    private int distance;            // Distance to the basket
    private int dx;                  // Delta X to the basket
    private int dy;                  // Delta Y to the basket
    private int side;                // Court side: +1 or -1
    /**
     * Manhattan distance in whole units, refreshed by getDepth at the start of each update and
     * compared with other players' values for steals and blocks.
     */
    private int basketDist;
    /**
     * Ball position on the sprite for the current frame, taken from zoneOffsets and mirrored in
     * animate when the sprite is flipped; shots add ballHeight shifted by 10 to the release
     * height.
     */
    private int ballOffsetX;
    private int ballHeight;
    /**
     * Index into courtRects and courtPairs for the frame drawn last.
     */
    private int poseIndex;
    /**
     * Current frame within the action's animation; handleFrame compares it against each action's
     * event frame, and animate wraps it at frameCounts[action].
     */
    private int frame;
    /**
     * Animation and behaviour state 0..16, indexing moveTable and frameCounts; update maps it to a
     * velocity and handleFrame fires its event frames.
     */
    private int action;
    /**
     * Set to 8 when a facing change is shown; animate copies facing into shownFacing whenever it
     * is zero or below.
     */
    private int cooldown;
    /**
     * Number of decide calls to skip, reduced by one per call; set by failed steals, spins and
     * trap stops.
     */
    private int waitTime;
    /**
     * Direction drawn on the next spin frame, advancing by one modulo 8 per animate call.
     */
    private int spinFacing;
    /**
     * Direction 0..7 as returned by getDirection; shownFacing is the one drawn and the one
     * findNearest aims passes along.
     */
    private int facing;
    private int shownFacing;
    /**
     * Per-axis velocity for straight directions, set by configure.
     */
    private int maxSpeed;
    private int diagonalSpeed;
    private int reachSq;             // Distance² threshold for "arrived" check

    /**
     * Next position, written by integrate and copied into curPos by applyPos; code that must
     * cancel a move copies curPos back into it.
     */
    private int[] pos;
    /**
     * Committed position [x, y, z] in fixed point, z being height above the floor; distance and
     * range checks read it.
     */
    private int[] curPos;
    /**
     * Velocity [x, y, z] in position units per 1024 time units; x and y come from getDirVec or a
     * jump launch, z from setJumpSpeed and gravity.
     */
    private int[] vel;
    private int[] target;            // Target world coords [x, y]

    /**
     * One pose table per action, filled in the constructor; several actions share a table.
     */
    private int[][] frameTable;

    /**
     * The player who threw the pass this one is receiving; shootBall credits it with an assist.
     */
    private Player2 passer;
    private int assistTime;          // Time left in which a made shot credits the passer

    /**
     * The four other players of the team, in slot order with this player's own slot left out,
     * which adjustIndex and the slot arithmetic in the pass code rely on.
     */
    private Player2[] teammates;
    /**
     * All five players of the other team.
     */
    private Player2[] opponents;
    /**
     * Opponent this player marks; updateDefense, isShotGood, tryStealRoll and slowDefender read it
     * without a null check, so it must be set before they run.
     */
    private Player2 guarded;
    /**
     * Teammate chosen by aimAt or set by setReceiver; startPass and passTo read its position.
     */
    private Player2 receiver;
    /**
     * Last opponent passed to tryTrap, recorded before any of its checks; trySpin, startSpin and
     * stopAndWait read its skill or set its waitTime.
     */
    private Player2 trapper;
    /**
     * Team index passed to Basketball.game for score, turnover and inbounding queries; tryTrap
     * skips pairs that share it.
     */
    private int courtIndex;
    /**
     * Draws the sprite and slot label; animate updates its frame rectangle, pivot, state and
     * position on every call.
     */
    private SpriteLabel animator = new SpriteLabel();

    /**
     * getDisplayName returns the first name only when it is one of these exact String objects,
     * otherwise the last name.
     */
    private static final String[] playerNames = {
        "Yao",
        "Shaq",
        "Kobe",
        "Le Bron",
        "Rasheed"
    };

    /**
     * Per-slot start position in whole units; resetTarget reads only the first two columns and
     * mirrors y by side.
     */
    private static final int[][] startSpots = {
        {-2, -20, 0, 0, 0},
        {8, 2, 0, 0, 0},
        {-8, -1, 0, 0, 0},
        {4, 13, 0, 0, 0},
        {-1, -3, 0, 0, 0}
    };

    /**
     * Per-slot fallback spot for defense, read by setDefenseSpot and placed on the half at -side.
     */
    private static final int[][] defenseSpots = {
        {0, 20, 0, 0, 0},
        {8, 30, 0, 0, 0},
        {-8, 30, 0, 0, 0},
        {3, 40, 0, 0, 0},
        {-3, 40, 0, 0, 0}
    };

    /**
     * Row per action 0..16, column per facing 0..7. The absolute value picks a row of frameIds and
     * zoneOffsets, and a negative value mirrors the sprite. Example: action 0 facing 0 gives -4,
     * so frameIds row 4 is drawn flipped.
     */
    private static final int[][] moveTable = {
        {-4, 1, 4, 5, 2, 3, -2, -5},
        {-6, 7, 6, 6, 6, -7, -6, -6},
        {-17, 15, 17, 16, 13, 14, -13, -16},
        {-4, 1, 4, 5, 2, 3, -2, -5},
        {-4, 1, 4, 5, 2, 3, -2, -5},
        {-8, 9, 8, 10, 8, -9, -8, -10},
        {-8, 9, 8, 10, 8, -9, -8, -10},
        {-18, 18, 18, 18, 18, -18, -18, -18},
        {-20, 20, 20, 20, 19, 19, -19, -19},
        {-21, 21, 21, 21, 21, -21, -21, -21},
        {-18, 18, 18, 18, 18, -18, -18, -18},
        {-18, 18, 18, 18, 18, -18, -18, -18},
        {-11, 11, 11, 11, 12, 12, -12, -12},
        {-8, 9, 8, 10, 8, -9, -8, -10},
        {-4, 1, 4, 5, 2, 3, -2, -5},
        {-11, 11, 11, 11, 12, 12, -12, -12},
        {-11, 11, 11, 11, 12, 12, -12, -12}
    };

    /**
     * Frames per action before the animation completes. Example: action 2 runs 8 frames and
     * handleFrame releases the jump shot on frame 4.
     */
    private static final int[] frameCounts = {4, 6, 8, 4, 4, 8, 8, 8, 8, 10, 8, 8, 8, 8, 8, 4, 8};

    // -------------------------------------------------------------------------
    // ANIMATION FRAME TABLES
    //
    //   frameIds[animKey][frame]         → poseId
    //   zoneOffsets[animKey][frame]      → [ballOffsetX, ballHeight]
    //   negative animKey = flipped sprite
    //   courtRects[poseId]               → [x, y, w, h]
    //   courtPairs[poseId]               → [pivotX, pivotY]
    // -------------------------------------------------------------------------
    private static final int[] poseSlots = {
        8, 4, 4, 0, 0, 1, 1, 2, 2, 3, 3
    };
    private static final int[] poseSlots2 = {
        8, 2, 8, 16, 17, 18, 19, 20, 21, 22, 23
    };
    private static final int[] poseTable = {
        8, 8, 2, 32, 32, 32, 32, 33, 33, 33, 33
    };
    private static final int[] poseTable2 = {
        4, 4, 4, 48, 49, 50, 51
    };
    private static final int[] poseTable3 = {
        4, 8, 2, 64, 64, 65, 65
    };
    private static final int[] poseTable4 = {
        8, 8, 1, 80, 80, 80, 80, 80, 80, 80, 80
    };
    private static final int[] poseTable5 = {
        8, 4, 2, 88, 88, 88, 89, 89, 89, 89, 89
    };
    private static final int[] poseTable6 = {
        8, 4, 2, 96, 96, 96, 97, 97, 97, 97, 97
    };
    private static final int[] poseTable7 = {
        10, 4, 2, 104, 104, 104, 105, 105, 105, 105, 105, 105, 105
    };
    private static final int[] poseTable8 = {
        8, 2, 2, 108, 108, 108, 109, 109, 109, 109, 109
    };
    private static final int[] poseTable9 = {
        8, 2, 2, 112, 112, 112, 113, 113, 113, 113, 113
    };
    private static final int[] poseTable10 = {
        8, 4, 2, 96, 96, 96, 96, 96, 96, 96, 96
    };
    private static final int[] poseTable11 = {
        8, 8, 1, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80, 80
    };
    private static final int[] poseTable12 = {
        8, 4, 4, 48, 49, 50, 51, 48, 49, 50, 51
    };

    private static final int[][] hitBoxes = {
        {0, 0, 9, 22, 5, 19, 0, 0},
        {9, 0, 10, 22, 6, 19, 0, 0},
        {18, 0, 9, 23, 6, 20, 0, 0},
        {27, 0, 10, 24, 7, 21, 0, 0},
        {0, 0, -9, 22, 4, 19, 0, 0},
        {9, 0, -10, 22, 4, 19, 0, 0},
        {18, 0, -9, 23, 4, 19, 0, 0},
        {27, 0, -10, 24, 3, 19, 0, 0},
        {37, 0, 11, 22, 6, 19, 0, 0},
        {48, 0, 11, 23, 6, 20, 0, 0},
        {59, 0, 11, 22, 5, 19, 0, 0},
        {70, 0, 11, 23, 6, 20, 0, 0},
        {37, 0, -11, 22, 7, 19, 0, 0},
        {48, 0, -11, 23, 7, 20, 0, 0},
        {59, 0, -11, 22, 7, 19, 0, 0},
        {70, 0, -11, 23, 7, 20, 0, 0},
        {0, 24, 13, 22, 7, 19, -3, 8},
        {13, 24, 12, 23, 7, 20, -3, 4},
        {25, 24, 5, 24, 3, 21, -3, 8},
        {30, 24, 11, 23, 7, 20, -3, 10},
        {41, 24, 13, 21, 6, 20, -3, 8},
        {54, 24, 12, 23, 6, 20, -3, 4},
        {66, 24, 8, 24, 5, 23, -3, 8},
        {74, 24, 13, 23, 8, 20, -3, 10},
        {0, 24, -13, 22, 6, 19, 7, 8},
        {13, 24, -12, 23, 6, 20, 7, 4},
        {25, 24, -5, 24, 4, 21, 7, 8},
        {30, 24, -11, 23, 6, 20, 7, 10},
        {41, 24, -13, 21, 7, 20, 7, 8},
        {54, 24, -12, 23, 6, 20, 7, 4},
        {66, 24, -8, 24, 3, 23, 7, 8},
        {74, 24, -13, 23, 6, 20, 7, 10},
        {0, 48, 10, 25, 5, 23, 8, 26},
        {10, 48, 11, 25, 6, 23, 0, 0},
        {21, 48, 8, 25, 3, 23, 2, 28},
        {29, 48, 7, 28, 4, 26, 0, 0},
        {0, 48, -10, 25, 4, 23, -2, 26},
        {10, 48, -11, 25, 5, 23, 0, 0},
        {36, 48, 6, 24, 4, 22, -1, 26},
        {42, 48, 10, 27, 3, 25, 0, 0},
        {52, 48, 8, 25, 4, 23, 0, 27},
        {60, 48, 10, 27, 5, 24, 0, 0},
        {70, 48, 8, 26, 4, 24, 3, 29},
        {78, 48, 8, 28, 3, 26, 0, 0},
        {52, 48, -8, 25, 5, 23, 7, 27},
        {60, 48, -10, 27, 6, 24, 0, 0},
        {36, 48, -6, 24, 4, 22, 7, 26},
        {42, 48, -10, 27, 8, 25, 0, 0},
        {0, 76, 10, 24, 6, 21, 7, 11},
        {0, 76, 10, 24, 6, 21, 7, 6},
        {10, 76, 11, 23, 7, 21, 7, 5},
        {10, 76, 11, 23, 7, 21, 7, 8},
        {0, 76, -10, 24, 4, 21, -3, 11},
        {0, 76, -10, 24, 4, 21, -3, 6},
        {10, 76, -11, 23, 4, 21, -3, 5},
        {10, 76, -11, 23, 4, 21, -3, 8},
        {21, 76, 13, 23, 6, 21, -3, 10},
        {21, 76, 13, 23, 6, 21, -3, 5},
        {34, 76, 12, 23, 6, 21, -3, 4},
        {34, 76, 12, 23, 6, 21, -3, 7},
        {21, 76, -13, 23, 7, 21, 8, 10},
        {21, 76, -13, 23, 7, 21, 8, 5},
        {34, 76, -12, 23, 6, 21, 8, 4},
        {34, 76, -12, 23, 6, 21, 8, 7},
        {0, 99, 9, 23, 5, 20, 0, 0},
        {9, 99, 10, 24, 6, 21, 0, 0},
        {19, 99, 13, 22, 7, 20, 0, 0},
        {32, 99, 11, 23, 7, 21, 0, 0},
        {0, 99, -9, 23, 4, 20, 0, 0},
        {9, 99, -10, 24, 4, 21, 0, 0},
        {43, 99, 9, 22, 4, 20, 0, 0},
        {52, 99, 9, 23, 4, 20, 0, 0},
        {61, 99, 11, 23, 5, 19, 0, 0},
        {72, 99, 11, 23, 5, 20, 0, 0},
        {19, 99, 13, 23, 5, 21, 0, 0},
        {32, 99, 11, 23, 6, 20, 0, 0},
        {61, 99, -11, 23, 6, 19, 0, 0},
        {72, 99, -11, 23, 6, 20, 0, 0},
        {43, 99, 9, 22, 4, 20, 0, 0},
        {52, 99, 9, 23, 4, 20, 0, 0},
        {0, 123, 10, 29, 6, 26, 5, 29},
        {10, 123, 8, 28, 5, 26, 3, 29},
        {0, 123, -10, 29, 4, 26, -1, 29},
        {18, 123, 8, 29, 4, 25, 0, 29},
        {26, 123, 8, 29, 3, 25, 0, 29},
        {34, 123, 8, 29, 4, 27, 2, 29},
        {26, 123, -8, 29, 4, 25, 4, 29},
        {18, 123, -8, 29, 6, 25, 7, 29},
        {42, 128, 11, 24, 5, 20, 5, 15},
        {53, 122, 10, 29, 5, 26, 0, 30},
        {63, 127, 11, 23, 5, 20, 7, 15},
        {74, 122, 10, 29, 5, 26, -1, 30},
        {63, 127, -11, 23, 6, 20, 1, 15},
        {74, 122, -10, 29, 6, 26, 7, 30},
        {42, 128, -11, 24, 6, 20, 2, 15},
        {53, 122, -10, 29, 6, 26, 7, 30},
        {46, 75, 7, 23, 4, 21, 7, 15},
        {53, 75, 12, 22, 9, 20, 11, 18},
        {46, 75, -7, 23, 4, 21, 0, 15},
        {53, 75, -12, 22, 4, 20, -4, 18},
        {65, 75, 8, 24, 3, 22, -1, 16},
        {73, 75, 11, 23, 3, 21, -4, 15},
        {65, 75, -8, 24, 4, 22, 5, 16},
        {73, 75, -11, 23, 9, 21, 11, 15},
        {42, 128, 11, 24, 5, 20, 5, 15},
        {53, 122, 10, 29, 5, 26, -5, 30},
        {63, 127, 11, 23, 5, 20, 7, 15},
        {74, 122, 10, 29, 5, 26, -4, 30},
        {63, 127, -11, 23, 6, 20, 1, 15},
        {74, 122, -10, 29, 6, 26, 11, 30},
        {42, 128, -11, 24, 6, 20, 2, 15},
        {53, 122, -10, 29, 6, 26, 12, 30}
    };

    /**
     * One rectangle per pose id, 32 rows, indexed by poseIndex.
     */
    private static final int[][] courtRects = {
        {0, 0, 12, 32},
        {12, 0, 16, 35},
        {28, 0, 13, 36},
        {41, 0, 15, 36},
        {56, 0, 12, 37},
        {68, 0, 12, 37},
        {80, 0, 12, 37},
        {92, 0, 13, 37},
        {105, 0, 14, 37},
        {119, 0, 15, 37},
        {134, 0, 16, 37},
        {150, 0, 17, 37},
        {167, 0, 12, 38},
        {179, 0, 13, 38},
        {192, 0, 14, 38},
        {196, 38, 16, 39},
        {186, 38, 10, 40},
        {175, 38, 11, 40},
        {163, 38, 12, 40},
        {149, 37, 14, 40},
        {139, 37, 10, 41},
        {128, 37, 11, 41},
        {113, 37, 15, 41},
        {102, 37, 11, 43},
        {91, 37, 11, 43},
        {77, 37, 14, 43},
        {63, 37, 14, 43},
        {52, 37, 11, 44},
        {40, 36, 12, 44},
        {29, 36, 11, 45},
        {17, 36, 12, 45},
        {3, 35, 14, 45}
    };

    /**
     * Parallel to courtRects, one pivot per pose; animate turns the x pivot into width minus pivot
     * when flipping.
     */
    private static final int[][] courtPairs = {
        {4, 31}, {9, 34}, {2, 35}, {3, 35},
        {5, 36}, {4, 36}, {2, 36}, {5, 36},
        {6, 36}, {5, 36}, {9, 36}, {4, 36},
        {4, 37}, {5, 37}, {6, 37}, {5, 38},
        {3, 39}, {7, 39}, {4, 39}, {3, 39},
        {4, 40}, {4, 40}, {5, 40}, {3, 42},
        {4, 42}, {5, 42}, {5, 42}, {3, 43},
        {4, 43}, {5, 44}, {5, 44}, {4, 44}
    };

    /**
     * Row per animation key (the absolute moveTable value), column per frame; each row ends with
     * -1.
     */
    private static final int[][] frameIds = {
        {0, 0, -1},
        {7, 7, 13, 13, -1},
        {9, 9, 15, 15, -1},
        {14, 14, 8, 8, -1},
        {12, 12, 19, 19, -1},
        {2, 2, 6, 6, -1},
        {10, 17, 1, 10, 17, 1, -1},
        {0, 4, 4, 0, 5, 5, -1},
        {31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, 31, -1},
        {30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, 30, -1},
        {27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, 27, -1},
        {3, 3, 3, 19, 19, 19, 19, 19, -1},
        {11, 11, 11, 15, 15, 15, 15, 15, -1},
        {18, 18, 18, 18, 26, 26, 26, 26, -1},
        {20, 20, 20, 20, 24, 24, 24, 24, -1},
        {21, 21, 21, 21, 29, 29, 29, 29, -1},
        {16, 16, 16, 16, 23, 23, 23, 23, -1},
        {22, 22, 22, 22, 28, 28, 28, 28, -1},
        {1, 1, 1, 25, 25, 25, 25, 25, -1},
        {19, 19, 19, 3, 3, 3, 3, 3, -1},
        {15, 15, 15, 11, 11, 11, 11, 11, -1},
        {1, 1, 1, 25, 25, 25, 25, 25, 25, 25, 25, -1}
    };

    private static final int[] zeroVec = {0, 0, 0};

    /**
     * Same keys as frameIds; each entry is [ballOffsetX, ballHeight] for that frame.
     */
    private static final int[][][] zoneOffsets = {
        {{0, 0}},
        {{-4, 18}, {-4, 10}, {-4, 5}, {-4, 12}},
        {{-6, 16}, {-6, 8}, {-6, 5}, {-6, 10}},
        {{6, 16}, {6, 10}, {6, 4}, {6, 12}},
        {{-6, 18}, {-6, 10}, {-6, 4}, {-6, 12}},
        {{-6, 18}, {-6, 10}, {-6, 5}, {-6, 12}},
        {{-6, 14}, {-6, 8}, {-6, 4}, {-6, 8}, {-6, 15}, {-6, 22}},
        {{-5, 14}, {-5, 8}, {-5, 4}, {-5, 8}, {-5, 15}, {-5, 22}},
        {{-4, 50}, {-4, 50}, {-4, 50}, {-4, 50}, {-4, 50}, {-4, 50}, {-4, 50}, {-4, 50}},
        {{3, 50}, {3, 50}, {3, 50}, {3, 50}, {3, 50}, {3, 50}, {3, 50}, {3, 50}},
        {{-2, 50}, {-2, 50}, {-2, 50}, {-2, 50}, {-2, 50}, {-2, 50}, {-2, 50}, {-2, 50}},
        {{-11, 28}, {-11, 28}, {-11, 28}, {-8, 27}, {-6, 27}, {-6, 27}, {-6, 27}, {-6, 27}},
        {{-10, 28}, {-10, 28}, {-10, 28}, {-6, 28}, {-6, 28}, {-6, 28}, {-6, 28}, {-6, 28}},
        {{-4, 44}, {-4, 44}, {-4, 44}, {-4, 44}, {-4, 44}, {-4, 44}, {-4, 44}, {-4, 44}},
        {{4, 46}, {4, 46}, {4, 46}, {4, 46}, {4, 46}, {4, 46}, {4, 46}, {4, 46}},
        {{-3, 45}, {-3, 45}, {-3, 45}, {-3, 45}, {-3, 45}, {-3, 45}, {-3, 45}, {-3, 45}},
        {{-3, 44}, {-3, 44}, {-3, 44}, {-3, 44}, {-3, 44}, {-3, 44}, {-3, 44}, {-3, 44}},
        {{-7, 43}, {-7, 43}, {-7, 43}, {-7, 43}, {-7, 43}, {-7, 43}, {-7, 43}, {-7, 43}},
        {{2, 20}, {2, 20}, {2, 20}, {-5, 47}, {-5, 47}, {-5, 47}, {-5, 47}, {-5, 47}},
        {{-6, 27}, {-6, 27}, {-6, 27}, {-8, 28}, {-11, 28}, {-11, 28}, {-11, 28}, {-11, 28}},
        {{-6, 28}, {-6, 28}, {-6, 28}, {-10, 28}, {-10, 28}, {-10, 28}, {-10, 28}, {-10, 28}},
        {{2, 20}, {2, 20}, {2, 20}, {-9, 47}, {-9, 47}, {-9, 47}, {-9, 47}, {-9, 47}, {-9, 47}, {-9, 47}}
    };

    // -------------------------------------------------------------------------
    // PLAY LAYOUTS, one per play
    //
    //   layout[step][slot] → [x, y, timer, role, passTarget, reachSq]
    // -------------------------------------------------------------------------
    private static final int[][][] playLayout0 = {
        {{0, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}},
        {{20, 40, 0, 0, 0, 0}, {5, 10, 0, 0, 0, 0}, {-15, 15, 0, 0, 0, 0}, {-20, 40, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}},
        {{20, 40, 0, 0, 0, 0}, {5, 10, 10, 4, 0, 0}, {-15, 15, 0, 0, 0, 0}, {-20, 40, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}},
        {{20, 30, 0, 0, 0, 0}, {-2, 40, 0, 0, 0, 0}, {-15, 25, 0, 0, 0, 0}, {-20, 40, 0, 0, 0, 0}, {-10, 15, 0, 0, 0, 99999}},
        {{20, 30, 0, 0, 0, 0}, {-2, 40, 0, 6, 0, 0}, {-15, 25, 0, 0, 0, 0}, {-20, 40, 0, 0, 0, 0}, {-10, 15, 0, 0, 0, 99999}}
    };

    /**
     * A reachSq of 99999 lets a player without the ball go idle as soon as its timer runs out
     * while it is still walking to the spot; 0 keeps it walking until decide sees it within one
     * unit on both axes.
     */
    private static final int[][][] playLayout1 = {
        {{0, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}},
        {{-15, 10, 0, 0, 0, 0}, {18, 24, 0, 4, 0, 0}, {-16, 10, 0, 0, 0, 0}, {0, 14, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}},
        {{-15, 10, 0, 0, 0, 0}, {18, 24, 0, 0, 0, 0}, {8, 12, 0, 0, 0, 0}, {0, 14, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}},
        {{-15, 10, 0, 0, 0, 0}, {18, 24, 0, 0, 0, 0}, {8, 12, 0, 4, 0, 0}, {0, 14, 0, 3, 0, 0}, {-10, 35, 0, 0, 0, 99999}},
        {{-15, 10, 0, 0, 0, 0}, {18, 24, 0, 0, 0, 0}, {8, 12, 0, 1, 0, 0}, {0, 14, 0, 3, 0, 0}, {-10, 35, 0, 0, 0, 99999}}
    };

    private static final int[][][] playLayout2 = {
        {{0, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 0}},
        {{0, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 0}},
        {{5, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {-15, 40, 0, 4, 0, 0}, {-10, 35, 0, 3, 0, 0}},
        {{5, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {-15, 40, 0, 1, 0, 0}, {-10, 35, 0, 3, 0, 0}}
    };

    private static final int[][][] playLayout3 = {
        {{0, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}},
        {{0, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {5, 25, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}},
        {{0, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {5, 25, 0, 4, 0, 0}, {-10, 35, 0, 0, 0, 99999}},
        {{0, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {5, 25, 0, 1, 0, 0}, {-10, 35, 0, 0, 0, 99999}}
    };

    private static final int[][][] playLayout4 = {
        {{0, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}},
        {{0, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 4, 0, 0}, {10, 35, 0, 0, 0, 0}, {-8, 30, 0, 0, 0, 99999}},
        {{0, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-20, 25, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-8, 30, 0, 0, 0, 99999}},
        {{0, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-20, 25, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-8, 30, 0, 4, 0, 99999}},
        {{0, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-20, 25, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-8, 30, 0, 1, 0, 99999}}
    };

    private static final int[][][] playLayout5 = {
        {{0, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}},
        {{0, 10, 0, 0, 0, 0}, {16, 20, 0, 4, 0, 0}, {-16, 20, 0, 0, 0, 0}, {12, 25, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 0}},
        {{0, 10, 0, 0, 0, 0}, {2, 25, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {12, 25, 0, 3, 0, 0}, {-10, 35, 0, 0, 0, 0}},
        {{0, 10, 0, 0, 0, 0}, {2, 25, 0, 5, 0, 0}, {-16, 20, 0, 0, 0, 0}, {12, 25, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 0}},
        {{0, 10, 0, 0, 0, 0}, {2, 25, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {12, 40, 0, 1, 0, 0}, {-10, 35, 0, 0, 0, 0}}
    };

    private static final int[][][] playLayout6 = {
        {{0, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}},
        {{0, 12, 0, 0, 0, 0}, {-5, 16, 0, 0, 0, 0}, {0, 20, 0, 0, 0, 0}, {0, 25, 0, 0, 0, 0}, {-20, 35, 0, 4, 0, 0}},
        {{0, 12, 0, 0, 0, 0}, {-5, 16, 0, 4, 0, 0}, {0, 20, 0, 0, 0, 0}, {0, 25, 0, 0, 0, 0}, {-20, 35, 0, 0, 0, 99999}},
        {{0, 12, 0, 0, 0, 0}, {-5, 16, 0, 4, 0, 0}, {0, 20, 0, 0, 0, 0}, {0, 25, 0, 0, 0, 0}, {-20, 35, 0, 0, 0, 99999}}
    };

    private static final int[][][] playLayout7 = {
        {{0, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}},
        {{0, 10, 0, 0, 0, 0}, {16, 20, 0, 4, 0, 0}, {-16, 20, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}},
        {{0, 30, 0, 4, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}}
    };

    private static final int[][][] playLayout8 = {
        {{0, 10, 0, 0, 0, 0}, {16, 20, 0, 0, 0, 0}, {-16, 20, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}},
        {{0, 10, 0, 4, 0, 0}, {22, 38, 0, 0, 0, 0}, {-22, 38, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}},
        {{0, 10, 0, 0, 0, 0}, {22, 38, 0, 4, 0, 0}, {-22, 38, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}},
        {{0, 10, 0, 0, 0, 0}, {22, 38, 0, 5, 0, 0}, {-22, 38, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}},
        {{0, 10, 0, 4, 0, 0}, {22, 38, 0, 0, 0, 0}, {-22, 38, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}},
        {{0, 10, 0, 0, 0, 0}, {22, 38, 0, 0, 0, 0}, {-22, 38, 0, 4, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}}
    };

    /**
     * Play 11 takes the sign of the ball's y for its y mirroring instead of the side (see
     * loadTarget).
     */
    private static final int[][][] playLayout11 = {
        {{16, 30, 0, 0, 0, 0}, {0, 42, 0, 4, 0, 0}, {-14, 30, 0, 0, 0, 99999}, {8, 15, 0, 0, 0, 99999}, {-8, 15, 0, 0, 0, 99999}},
        {{16, 30, 0, 0, 0, 0}, {8, 50, 5, 0, 0, 0}, {-14, 30, 0, 0, 0, 99999}, {8, 0, 0, 0, 0, 99999}, {-8, 0, 0, 0, 0, 99999}},
        {{16, 30, 0, 0, 0, 0}, {8, 50, 0, 2, 0, 0}, {-14, 30, 0, 0, 0, 99999}, {8, 0, 0, 0, 0, 99999}, {-8, 0, 0, 0, 0, 99999}},
        {{16, 30, 0, 0, 0, 99999}, {8, 45, 0, 0, 0, 0}, {-14, 30, 0, 0, 0, 99999}, {8, 0, 0, 0, 0, 99999}, {-8, 0, 0, 0, 0, 99999}}
    };

    private static final int[][][] playLayout13 = {
        {{2, 14, 0, 4, 0, 0}, {16, 20, 0, 0, 0, 99999}, {-14, 20, 0, 0, 0, 99999}, {8, 30, 0, 0, 0, 99999}, {-8, 30, 0, 0, 0, 99999}},
        {{0, 10, 0, 0, 0, 0}, {16, 38, 0, 0, 0, 0}, {-16, 38, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}}
    };

    private static final int[][][] playLayout14 = {
        {{2, 14, 0, 4, 0, 0}, {16, 20, 0, 0, 0, 99999}, {-14, 20, 0, 0, 0, 99999}, {8, 30, 0, 0, 0, 99999}, {-8, 30, 0, 0, 0, 99999}},
        {{0, 10, 0, 0, 0, 0}, {16, 38, 0, 0, 0, 0}, {-16, 38, 0, 0, 0, 0}, {10, 35, 0, 0, 0, 0}, {-10, 35, 0, 0, 0, 99999}}
    };

    /**
     * Play 15 is a special state; its last step gives slot 1 role 7, so that player holds the ball
     * with passTarget -99 ready for a rated pass.
     */
    private static final int[][][] playLayout15 = {
        {{16, 30, 0, 0, 0, 0}, {0, 42, 0, 4, 0, 0}, {-14, 30, 0, 0, 0, 99999}, {8, 15, 0, 0, 0, 99999}, {-8, 15, 0, 0, 0, 99999}},
        {{16, 30, 0, 0, 0, 0}, {8, 50, 10, 0, 0, 0}, {-14, 30, 0, 0, 0, 99999}, {8, 0, 0, 0, 0, 99999}, {-8, 0, 0, 0, 0, 99999}},
        {{16, 30, 0, 0, 0, 0}, {8, 50, 0, 7, -99, 0}, {-14, 30, 0, 0, 0, 99999}, {8, 0, 0, 0, 0, 99999}, {-8, 0, 0, 0, 0, 99999}}
    };

    /**
     * Plays 16 and 17 mirror rows by the signs of getOutPos, and adjustAim adds the out position's
     * y to the target; role 2 with -999 passes to the nearest teammate in the facing direction.
     */
    private static final int[][][] playLayout16 = {
        {{15, -10, 0, 0, 0, 0}, {27, 0, 20, 4, 0, 0}, {14, 10, 0, 0, 0, 99999}, {-8, 15, 0, 0, 0, 99999}, {8, 15, 0, 0, 0, 99999}},
        {{15, -10, 0, 0, 0, 0}, {27, 0, 0, 2, -999, 0}, {14, 10, 0, 0, 0, 99999}, {-8, 15, 0, 0, 0, 99999}, {8, 15, 0, 0, 0, 99999}},
        {{15, -10, 0, 0, 0, 0}, {22, 0, 0, 0, 0, 0}, {14, 10, 0, 0, 0, 99999}, {-8, 15, 0, 0, 0, 99999}, {8, 15, 0, 0, 0, 99999}}
    };

    private static final int[][][] playLayout17 = {
        {{15, -10, 0, 0, 0, 0}, {27, 0, 20, 4, 0, 0}, {14, 10, 0, 0, 0, 99999}, {-8, 15, 0, 0, 0, 99999}, {8, 15, 0, 0, 0, 99999}},
        {{15, -10, 0, 0, 0, 0}, {27, 0, 0, 0, 0, 0}, {14, 10, 0, 0, 0, 99999}, {-8, 15, 0, 0, 0, 99999}, {8, 15, 0, 0, 0, 99999}},
        {{15, -10, 0, 0, 0, 0}, {27, 0, 0, 7, -999, 0}, {14, 10, 0, 0, 0, 99999}, {-8, 15, 0, 0, 0, 99999}, {8, 15, 0, 0, 0, 99999}}
    };

    /**
     * Used for any play number without its own layout, including 9, 10, 12 and anything above 17;
     * in steps 1 and 3 slot 0 passes through pickPassTarget while the others shoot or pass through
     * role 6.
     */
    private static final int[][][] defaultPlayLayout = {
        {{0, 10, 0, 0, 0, 0}, {20, 20, 0, 0, 0, 0}, {-20, 20, 0, 0, 0, 0}, {15, 40, 0, 0, 0, 0}, {-15, 40, 0, 0, 0, 99999}},
        {{0, 10, 2, 2, -99, 0}, {20, 20, 0, 6, -99, 0}, {-20, 20, 0, 6, -99, 0}, {15, 40, 0, 6, -99, 0}, {-15, 40, 0, 6, -99, 0}},
        {{0, 10, 0, 0, 0, 0}, {20, 20, 0, 0, 0, 0}, {-20, 20, 0, 0, 0, 0}, {15, 40, 0, 0, 0, 0}, {-15, 40, 0, 0, 0, 0}},
        {{0, 10, 2, 2, -99, 0}, {20, 20, 0, 6, -99, 0}, {-20, 20, 0, 6, -99, 0}, {15, 40, 0, 6, -99, 0}, {-15, 40, 0, 6, -99, 0}}
    };

    /**
     * lastStep starts at -99 so the first updateOffense loads a layout row; the teammate and
     * opponent arrays start empty and must be filled through setTeammate and setOpponent.
     */
    Player2(Image aImg, Image bImg, boolean isHost, boolean userTeam) {
        frame = 0;
        poseIndex = 0;
        waitTime = 0;
        this.userTeam = userTeam;
        hasBall = false;
        shownFacing = 0;
        lastStep = -99;
        frameTable = new int[17][];
        opponents = new Player2[5];
        teammates = new Player2[4];
        pos = new int[3];
        curPos = new int[3];
        vel = new int[3];
        target = new int[2];
        // Actions 5 and 6, 7, 10 and 11, and 8, 15 and 16 share their pose tables.
        frameTable[0] = poseSlots;
        frameTable[1] = poseSlots2;
        frameTable[2] = poseTable;
        frameTable[3] = poseTable2;
        frameTable[4] = poseTable3;
        frameTable[5] = poseTable4;
        frameTable[6] = poseTable4;
        frameTable[7] = poseTable5;
        frameTable[8] = poseTable6;
        frameTable[9] = poseTable7;
        frameTable[10] = poseTable5;
        frameTable[11] = poseTable5;
        frameTable[12] = poseTable10;
        frameTable[13] = poseTable11;
        frameTable[14] = poseTable12;
        frameTable[15] = poseTable6;
        frameTable[16] = poseTable6;
    }

    public static void init() {
    }

    // Per court column |x|: a shot from beyond this |y| (and within range 27) counts as a two-pointer
    private static final int[] depthLimits = {
        14, 14, 14, 14, 15, 15, 15, 16, 16, 17,
        18, 19, 20, 21, 22, 24, 27, 30, 34, 40,
        99, 99, 99, 99, 99
    };

    void setImages(Image aImg, Image bImg) {
        animator.setImages(aImg, bImg);
    }

    /**
     * Stores ratings and names and zeroes the eight stat counters; the speed formulas come last
     * because they read the stored rating.
     */
    void configure(byte rating, byte closeShooting, byte longShooting, byte aggression,
                    byte speed, byte jumping, byte passing, byte handling,
                    String firstName, String lastName) {
        this.rating = rating;
        this.closeShooting = closeShooting;
        this.longShooting = longShooting;
        this.aggression = aggression;
        this.speed = speed;
        this.jumping = jumping;
        this.passing = passing;
        this.handling = handling;
        twoPointAttempts = 0;
        threePointAttempts = 0;
        twoPointersMade = 0;
        threePointersMade = 0;
        steals = 0;
        assists = 0;
        rebounds = 0;
        blocks = 0;
        this.firstName = firstName;
        this.lastName = lastName;
        // Speeds scale with rating. Example: rating 10 gives maxSpeed 14000 and diagonalSpeed 10000.
        // diagonalSpeed is used per axis on diagonals, so diagonal speed (about 14142) stays close to
        // straight speed.
        maxSpeed = (this.rating + 2) * 14000 / 12;
        diagonalSpeed = (this.rating + 2) * 10000 / 12;
    }

    /**
     * Only one player on the team can be controlled at once. Clearing teammates passes false, so the
     * calls do not cascade.
     */
    void setControlled(boolean controlled) {
        this.controlled = controlled;
        if (this.controlled) {
            for (int i = 0; i < 4; i++) {
                teammates[i].setControlled(false);
            }
        }
    }

    /**
     * Returns basketDist, the Manhattan depth from getDepth, not the Euclidean distance field;
     * other players compare it against their own basketDist.
     */
    int getDistance() {
        return basketDist;
    }

    /**
     * Same exclusive rule as setControlled: one shot-ready player per team.
     */
    void setShotReady(boolean canShoot) {
        this.canShoot = canShoot;
        if (this.canShoot) {
            for (int i = 0; i < 4; i++) {
                teammates[i].setShotReady(false);
            }
        }
    }

    void setFrame(int frame) {
        this.frame = frame;
    }

    /**
     * Restarts at play 0, step 0 and sets the target to the current position so decide sees the
     * player as arrived. lastStep is left as it is, so the step-0 row is reloaded only when
     * lastStep differs from 0.
     */
    void reset() {
        step = 0;
        play = 0;
        timer = 0;
        idle = true;
        target[0] = curPos[0];
        target[1] = curPos[1];
        canShoot = false;
    }

    Player2 getGuarded() {
        return guarded;
    }

    int getWaitTime() {
        return waitTime;
    }

    void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    void setCourtIndex(int courtIndex) {
        this.courtIndex = courtIndex;
    }

    int getCourtIndex() {
        return courtIndex;
    }

    int getSpeed() {
        return speed;
    }

    int getAction() {
        return action;
    }

    /**
     * idx must follow slot order with this player's slot skipped, since tryPassToOpen turns index
     * i into slot i + 1 when i >= slot.
     */
    void setTeammate(int idx, Player2 p) {
        teammates[idx] = p;
    }

    void setOpponent(int idx, Player2 p) {
        opponents[idx] = p;
    }

    void setGuarded(Player2 p) {
        guarded = p;
    }

    /**
     * Any value other than 2 counts as a made three-pointer.
     */
    void countShot(int points) {
        if (points == 2) {
            twoPointersMade++;
        } else {
            threePointersMade++;
        }
    }

    /**
     * The new holder announces itself and flags its team as on offense. Every other player is
     * called with false, which only clears their ball, so the cascade stops after one level.
     */
    void announceBall(boolean gotBall) {
        hasBall = gotBall;
        if (!onOffense) {
            canShoot = false;
        }
        if (gotBall) {
            String[] nameArgs = new String[2];
            String announceText;
            // The low bit of random() chooses between a full-name text and a last-name text.
            switch (Basketball.random() & 1) {
                case 0:
                    nameArgs[0] = firstName;
                    nameArgs[1] = lastName;
                    announceText = Widget.formatString(Basketball.texts.getString(122), 2, nameArgs, 0, null);
                    break;
                default:
                    nameArgs[0] = lastName;
                    announceText = Widget.formatString(Basketball.texts.getString(123), 1, nameArgs, 0, null);
                    break;
            }
            // The announcement is skipped only for slot 1 of a court index where isInbounding is
            // true.
            if (!Basketball.game.isInbounding(courtIndex) || slot != 1) {
                Basketball.game.showMessage(announceText);
            }
            canShoot = false;
            onOffense = gotBall;
            // Offense flags are set before the nested announceBall(false), which clears canShoot
            // on any player whose onOffense is false; so opponents lose canShoot while teammates
            // keep theirs.
            for (int i = 0; i < 4; i++) {
                teammates[i].setOnOffense(gotBall);
                teammates[i].announceBall(!gotBall);
            }
            for (int i = 0; i < 5; i++) {
                opponents[i].setOnOffense(!gotBall);
                opponents[i].announceBall(!gotBall);
            }
        }
    }

    void setOnOffense(boolean attacking) {
        onOffense = attacking;
    }

    void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Only lastStep is reset, forcing loadTarget on the next updateOffense; step keeps its old
     * value.
     */
    void setPlay(int type) {
        play = type;
        lastStep = -99;
    }

    void setIdle(boolean idle) {
        this.idle = idle;
    }

    /**
     * Clearing canShoot stops a teammate flagged open in the previous step from attracting passes.
     */
    void setStep(int step) {
        this.step = step;
        canShoot = false;
    }

    String getFirstName() {
        return firstName;
    }

    String getLastName() {
        return lastName;
    }

    int getTwoPointAttempts() {
        return twoPointAttempts;
    }

    int getTwoPointersMade() {
        return twoPointersMade;
    }

    int getThreePointAttempts() {
        return threePointAttempts;
    }

    int getCloseShooting() {
        return closeShooting;
    }

    int getThreePointersMade() {
        return threePointersMade;
    }

    int getSteals() {
        return steals;
    }

    int getBlocks() {
        return blocks;
    }

    int getRebounds() {
        return rebounds;
    }

    int getAssists() {
        return assists;
    }

    boolean canShoot() {
        return canShoot;
    }

    boolean hasBall() {
        return hasBall;
    }

    boolean isBusy() {
        return busy;
    }

    /**
     * True for a user-controlled player outside plays 15 and 17, or for any player marked idle.
     */
    boolean shouldIdle() {
        return (controlled && !isSpecialState()) || idle;
    }

    /**
     * In these plays update runs decide even for a controlled player, reactToCarrier does nothing,
     * and passToOpenOrAhead acts only for role 7.
     */
    boolean isSpecialState() {
        switch (play) {
            case 15:
            case 17:
                return true;
            default:
                return false;
        }
    }

    int getCurX() {
        return curPos[0];
    }

    int getCurY() {
        return curPos[1];
    }

    int getCurZ() {
        return curPos[2];
    }

    int getBallOffsetX() {
        return ballOffsetX;
    }

    int getBallHeight() {
        return ballHeight;
    }

    /**
     * pos is the position integrate computed but tick has not yet committed; tryTrap compares
     * these values on both players.
     */
    int getPosX() {
        return pos[0];
    }

    int getPosY() {
        return pos[1];
    }

    boolean isReceiving() {
        return receivingPass;
    }

    void setRebounding(boolean rebounding) {
        this.rebounding = rebounding;
    }

    /**
     * Assets.slotLabels is indexed by slot, so setSlot must run first.
     */
    void showSlotLabel(boolean shown) {
        if (shown) {
            animator.setText(Assets.slotLabels[slot], true);
        } else {
            animator.setText(null, true);
        }
    }

    void setSlot(int slot) {
        this.slot = slot;
    }

    int getRole() {
        return role;
    }

    int getSide() {
        return side;
    }

    int getBasketDist() {
        return basketDist;
    }

    /**
     * target must be non-null; setReceiving on it clears the receiving flag on every other player.
     */
    void setReceiver(Player2 target) {
        receiver = target;
        target.setReceiving(true, this);
    }

    void resetTarget() {
        // Places the player on its slot's startSpots entry, with y mirrored by side, and makes
        // that spot the target too.
        curPos[0] = startSpots[slot][0] << 10;
        // The multiplication by side happens before the shift, so for side -1 the negated
        // whole-unit y is scaled to fixed point.
        curPos[1] = side * startSpots[slot][1] << 10;
        pos[0] = curPos[0];
        pos[1] = curPos[1];
        target[0] = curPos[0];
        target[1] = curPos[1];
    }

    /**
     * Writes only curPos; the next integrate recomputes pos from it.
     */
    void setPos(int x, int y, int z) {
        curPos[0] = x;
        curPos[1] = y;
        curPos[2] = z;
    }

    /**
     * The controlled player or instant turns apply at once with an 8-tick cooldown. Otherwise the
     * displayed facing is updated only if no change is pending.
     */
    void setFacing(int facing, boolean instant) {
        if (controlled || instant) {
            shownFacing = facing;
            this.facing = facing;
            cooldown = 8;
            pending = false;
        } else {
            this.facing = facing;
            if (!pending) {
                cooldown = 8;
                shownFacing = facing;
            }
        }
    }

    void setSide(int v) {
        side = v;
    }

    void setAction(int v) {
        action = v;
    }

    SpriteLabel getAnimator() {
        return animator;
    }

    int getPassing() {
        return passing;
    }

    /**
     * Integer mean of passing and jumping, rounding down; example 7 and 8 give 7. Defenders use it
     * for shot penalties, steal thresholds and trap waits.
     */
    int getAverageSkill() {
        return (passing + jumping) / 2;
    }

    String getDisplayName() {
        for (int i = 0; i < 5; i++) {
            if (playerNames[i] == firstName) {
                return firstName;
            }
        }
        return lastName;
    }

    /**
     * The order matters: the depth is refreshed before decisions that read basketDist. assistTime
     * counts down only while holding the ball.
     */
    void update(int dt) {
        getDepth();
        assistTime = (hasBall && assistTime > 0) ? assistTime - 1 : 0;
        // A user-controlled player outside plays 15 and 17 gets no AI targeting, only the
        // automatic steal check.
        if (!(controlled && !isSpecialState())) {
            decide();
        } else {
            checkSteal();
        }
        // A player awaiting a pass stands still: action 0 falls to the default case below and
        // clears horizontal velocity.
        if (receivingPass) {
            action = 0;
        }
        // Walking (1) and spinning (14) move at full speed in the facing direction; layups (7) and
        // dunks (9, 10) keep the velocity their launch set; every other action stops x and y but
        // leaves vertical velocity for jumps.
        switch (action) {
            case 1:
            case 14:
                getDirVec(facing, vel);
                break;
            case 9:
            case 10:
            case 7:
                break;
            default:
                clearVel();
                break;
        }
        integrate(dt);
    }

    /**
     * Walking and standing revert to 3 with the ball or 0 without, so decide has to set action 1
     * again on each update to keep a player moving.
     */
    void tick() {
        applyPos();
        animate();
        if (action == 1 || action == 0) {
            if (hasBall) {
                action = 3;
            } else {
                action = 0;
            }
        }
    }

    /**
     * Picks the sprite row from action and facing, fires event frames, hands sprite and position
     * to the animator, and ends busy actions on their last frame. Any index error is swallowed, so
     * the rest of that call's animation is skipped.
     */
    void animate() {
        int frameNum = 0;
        int animNum = 0;
        try {
            int totalFrames = frameCounts[action];
            int poseDispatch = shownFacing;

            // Action 14 spins through all eight directions. spinFacing starts one past shownFacing
            // and wraps modulo 8. When it comes back to shownFacing the spin ends and the player
            // is released.
            if (action == 14) {
                poseDispatch = spinFacing;
                spinFacing = (spinFacing + 1) % 8;
                frame %= 4;
                if (spinFacing == shownFacing) {
                    action = 0;
                    busy = false;
                }
            }

            // animNum's sign selects mirroring and its magnitude the frameIds and zoneOffsets row.
            animNum = moveTable[action][poseDispatch];
            applyAnimState();

            // A frame left over from a longer previous action restarts at 0 instead of reading
            // past the row.
            if (frame >= totalFrames) {
                frame = 0;
            }
            // Events fire before the frame advances, so each event frame triggers once per pass
            // through the animation.
            handleFrame(frame);

            poseIndex = frameIds[Basketball.abs(animNum)][frame];
            ballOffsetX = zoneOffsets[Basketball.abs(animNum)][frame][0];
            ballHeight  = zoneOffsets[Basketball.abs(animNum)][frame][1];

            int spriteX = courtRects[poseIndex][0];
            int spriteY = courtRects[poseIndex][1];
            int spriteW = courtRects[poseIndex][2];
            int spriteH = courtRects[poseIndex][3];
            int pivotX  = courtPairs[poseIndex][0];
            int pivotY  = courtPairs[poseIndex][1];

            int markerLen = 7;
            // Example: width 12, pivot 4 and ballOffsetX -4 become width -12, pivot 8 and
            // ballOffsetX 11, the offset being negated and shifted by 7.
            if (animNum < 0) {
                ballOffsetX = -ballOffsetX + markerLen;
                pivotX = spriteW - pivotX;
                spriteW = -spriteW;
            }

            animator.setSprite(spriteX, spriteY, spriteW, spriteH, pivotX, pivotY, shownFacing);
            animator.setPosition(curPos[0], curPos[1], curPos[2]);

            // A shot requested during the catch starts as soon as the catch frame is drawn.
            if (action == 12 && shotRequested) {
                shotRequested = false;
                requestShot();
            }

            // On the last frame a busy action returns to 0 and a catch (12) ends even when not
            // busy; busy and pending are released together.
            if (frame < totalFrames - 1) {
                frame++;
            } else {
                if (busy) {
                    action = 0;
                }
                if (action == 12) {
                    action = 0;
                }
                busy = false;
                frame = 0;
                pending = false;
            }

            // Shows a facing change held back by pending once cooldown is at or below zero.
            if (cooldown <= 0) {
                pending = false;
                shownFacing = facing;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Picks the animator state from control, ball possession and canShoot; the codes are passed to
     * SpriteLabel as they are.
     */
    void applyAnimState() {
        if (controlled) {
            if (hasBall) {
                animator.setState(5);
            } else {
                animator.setState(0);
            }
        } else if (canShoot) {
            animator.setState(3);
        } else {
            animator.setState(-99);
        }
    }

    /**
     * vel[2] is left alone so an ongoing jump keeps its vertical speed.
     */
    void clearVel() {
        vel[0] = 0;
        vel[1] = 0;
    }

    /**
     * Velocities are in position units per 1024 time units: pos = cur + vel*dt >> 10. Example: vel
     * 14000, dt 100 gives a step of 1367. While slowed is set, horizontal movement is halved
     * until slowTime (2000) is used up.
     */
    void integrate(int dt) {
        if (slowed) {
            for (int i = 0; i < 2; i++) {
                // Halving happens before the shift; example vel 14000 and dt 100 give a step of
                // 683 instead of 1367.
                pos[i] = curPos[i] + (vel[i] * dt / 2 >> 10);
            }
            slowTime -= dt;
            if (slowTime <= 0) {
                slowTime = 0;
                slowed = false;
            }
        } else {
            for (int i = 0; i < 2; i++) {
                pos[i] = curPos[i] + (vel[i] * dt >> 10);
            }
        }

        // Action 13 skips the vertical axis and gravity, so pos[2] keeps its previous value for
        // the whole action.
        if (action != 13) {
            pos[2] = curPos[2] + (vel[2] * dt >> 10);
            int gravity = 9000;
            if (curPos[2] > 0) {
                // A walker found above the floor switches to action 13 from frame 0 and drops this
                // update's horizontal step.
                if (action == 1) {
                    action = 13;
                    frame = 0;
                    pos[0] = curPos[0];
                    pos[1] = curPos[1];
                }
                // Example: dt 100 removes 9000 * 8 * 100 >> 10 = 7031 from vertical speed while
                // the player is off the floor.
                vel[2] -= (gravity * 8 * dt) >> 10;
            }
        }
    }

    /**
     * The integrated position is committed first and then clamped, so the committed position stays
     * inside the court bounds and at or above the floor.
     */
    void applyPos() {
        for (int i = 0; i < 3; i++) {
            curPos[i] = pos[i];
        }
        clampPos();
    }

    /**
     * Event frames: jump shot (2) on 4, layup (7) on 6, pass (8) on 4, dunk (9, 10) on 9, action
     * 16 on 4.
     */
    void handleFrame(int frame) {
        switch (action) {
            case 2:
                if (frame == 4) shootBall();
                break;
            case 7:
                if (frame == 6) layup();
                break;
            case 8:
                if (frame == 4) passTo();
                break;
            case 9:
            case 10:
                if (frame == 9) dunk();
                break;
            case 16:
                if (frame == 4) sendShot();
                break;
        }
    }

    /**
     * Only used while controlled outside special states. A player not on offense who is nearer the
     * basket than the carrier and within 4 units starts action 4.
     */
    void checkSteal() {
        if (onOffense) return;
        Player2 carrier = Basketball.game.getBallCarrier();
        if (carrier == null || carrier.getAction() == 2) return;
        if (carrier.getBasketDist() > basketDist) {
            int carrierX = carrier.getCurX();
            int carrierY = carrier.getCurY();
            int diffX = Basketball.abs(carrierX - curPos[0] >> 10);
            int diffY = Basketball.abs(carrierY - curPos[1] >> 10);
            // A squared distance under 16 means closer than 4 whole units.
            if (diffX * diffX + diffY * diffY < 16 && !busy) {
                action = 4;
            }
        }
    }

    /**
     * While busy, the timer is kept at 2 so it does not expire during an action. A positive
     * waitTime postpones all decisions, except for an attacker without the ball, whose wait is
     * cleared at once.
     */
    void decide() {
        if (busy) {
            // Holding timer at 2 keeps updateOffense from running the step's timer out while the
            // action plays.
            timer = 2;
            return;
        }
        if (waitTime > 0) {
            if (onOffense && !hasBall) {
                waitTime = 0;
            } else {
                waitTime--;
            }
            // Even while waiting, a holder may pass the ball off through tryGiveBall.
            tryGiveBall();
            return;
        }
        // The game's ball state picks the behaviour; states 4, 6 and any others leave the current
        // target in place.
        switch (Basketball.game.getBallState()) {
            case 0:
                setTargetToBall();
                break;
            case 1:
            case 7:
                chaseLooseBall();
                break;
            case 2:
                // Faces the basket at y = -side * 42 units without moving the target.
                faceTowards(0, 43008 * -side, false);
                break;
            case 3:
            case 5:
            case 8:
                if (onOffense) {
                    updateOffense();
                } else {
                    updateDefense();
                }
                break;
            default:
                break;
        }
        // Arrival means within one whole unit on each axis, since the shift drops up to 1023 raw
        // units.
        int targetDistX = Basketball.abs(target[0] - curPos[0]) >> 10;
        int targetDistY = Basketball.abs(target[1] - curPos[1]) >> 10;
        if (targetDistX <= 1 && targetDistY <= 1 || busy) {
            if (timer <= 0) {
                idle = true;
            }
        } else {
            action = 1;
            faceTowards(target[0], target[1], false);
            // Example: 3 units away on both axes gives 18, under a reachSq of 99999, so with timer
            // at 0 and no ball the player goes idle while still walking.
            if (targetDistX * targetDistX + targetDistY * targetDistY < reachSq && timer <= 0 && !hasBall) {
                idle = true;
            }
        }
    }

    /**
     * Example: a row timer of 10 keeps idle false for the next nine calls, since the decrement
     * happens before the check.
     */
    void updateOffense() {
        timer--;
        if (timer > 0) {
            idle = false;
        }
        // lastStep starts at -99 and is reset by setPlay, which forces a load on the first
        // call of a play.
        if (lastStep != step) {
            loadTarget();
        }
        // Orders and attack choices wait until any running action finishes.
        if (!busy) {
            checkOrders();
            checkAttack();
        }
        // A standing player keeps turning toward the ball.
        if (action == 0) {
            faceTowards(Basketball.game.getBallX(), Basketball.game.getBallY(), false);
        }
    }

    /**
     * Role codes: 1 shoot, 2 pass to passTarget, 3 start action 4 once idle, 4 call for the ball,
     * 5 shoot if shouldShoot agrees, 6 shoot or else pass, 7 hold the ball with idle false. Roles
     * 1, 2, 5 and 6 act only while holding the ball, role 4 only without it.
     */
    void checkOrders() {
        switch (role) {
            case 1:
                if (hasBall) requestShot();
                break;
            case 2:
                if (hasBall) aimAt(passTarget);
                break;
            case 3:
                if (idle) action = 4;
                break;
            case 4:
                if (hasBall) break;
                // A CPU caller keeps its timer at 2 so it stays active until the ball arrives.
                if (!userTeam) timer = 2;
                callForBall();
                break;
            case 5:
                if (hasBall && shouldShoot()) requestShot();
                break;
            case 6:
                if (!hasBall) break;
                if (shouldShoot()) {
                    requestShot();
                } else {
                    aimAt(passTarget);
                }
                break;
            case 7:
                if (hasBall) {
                    timer = 2;
                    idle = false;
                } else {
                    idle = true;
                }
                break;
            default:
                break;
        }
    }

    /**
     * The ball holder tries shot pressure and post-up first. Only role 0 goes on to break, shoot
     * when open or roll an option. A player without the ball only signals that it is open.
     */
    void checkAttack() {
        if (hasBall && !Basketball.game.isInbounding(courtIndex)) {
            if (tryShootNow()) return;
            if (role != 0) return;
            if (tryBreakOrShot()) return;
            if (idle) tryShootOrSkip();
            return;
        }
        if (isOpen()) {
            setShotReady(true);
        }
    }

    /**
     * Clock pressure comes before the post-up, so a nearly expired clock forces a shot from
     * anywhere.
     */
    boolean tryShootNow() {
        if (tryPressure()) return true;
        if (tryPostUp()) return true;
        return false;
    }

    boolean tryBreakOrShot() {
        if (tryFastBreak()) return true;
        if (tryOpenShot()) return true;
        return false;
    }

    /**
     * Example rolls: 0..4 drive to the basket, 5..8 shoot unless this is slot 0, and anything
     * else, or slot 0 on 5..8, goes on to the pass attempt.
     */
    boolean tryShootOrSkip() {
        switch (Basketball.random() % 20) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                driveToBasket();
                return true;
            case 5:
            case 6:
            case 7:
            case 8:
                if (slot != 0) {
                    requestShot();
                    return true;
                }
                break;
        }
        if (tryPassToOpen()) return true;
        return false;
    }

    boolean tryGiveBall() {
        if (!hasBall || waitTime <= 0 || Basketball.game.isInbounding(courtIndex)) return false;
        // Passes only when the low two bits of random() are both zero.
        if ((Basketball.random() & 3) != 0) return false;
        tryPassToOpen();
        return true;
    }

    /**
     * Counts opponents with side * y beyond the holder's or beyond 35840 (35 units); at most one
     * such defender means a clear lane and the holder drives.
     */
    boolean tryFastBreak() {
        int defenderCount = 0;
        int myY = curPos[1] * side;
        for (int i = 0; i < 5; i++) {
            int opY = opponents[i].getCurY() * side;
            if (opY > myY || opY > 35840) defenderCount++;
        }
        if (defenderCount <= 1) {
            driveToBasket();
            return true;
        }
        return false;
    }

    boolean tryPressure() {
        // Shoots when either the shot clock or the game clock is below 3000.
        if (Basketball.game.shotClock >= 3000 && Basketball.game.gameClock >= 3000) return false;
        requestShot();
        return true;
    }

    boolean tryPostUp() {
        // Only holders within 8 Manhattan units of the basket may post up, and shouldShoot still
        // has to agree.
        if (basketDist >= 8) return false;
        if (!shouldShoot()) return false;
        requestShot();
        return true;
    }

    boolean isOpen() {
        // 13000 raw is about 12.7 units toward the attacking basket; any spot short of that is
        // never open.
        if (curPos[1] * side < 13000) return false;
        for (int i = 0; i < 5; i++) {
            // An opponent within Manhattan distance 8 units marks the player as covered.
            int manDist = (Basketball.abs(curPos[0] - opponents[i].getCurX()) >> 10)
                        + (Basketball.abs(curPos[1] - opponents[i].getCurY()) >> 10);
            if (manDist < 9) return false;
        }
        return true;
    }

    boolean tryOpenShot() {
        if (!isOpen()) return false;
        // Rolls above 35 shoot; lower rolls drive but return false, so checkAttack still reaches
        // the idle check.
        if (Basketball.random() % 100 > 35) {
            requestShot();
            return true;
        }
        driveToBasket();
        return false;
    }

    /**
     * Loads this slot's row for the current step of the play. The row is [x, y, timer, role,
     * passTarget, reachSq], with x and y in whole units that are shifted by 10 bits here. A step or
     * slot beyond the table throws and is swallowed: target, timer and role keep their old values,
     * and lastStep is not updated, so updateOffense retries on every call.
     */
    void loadTarget() {
        try {
            int refX = 0;
            int refY = 0;
            int[] row;
            switch (play) {
                case 0: row = playLayout0[step][slot]; break;
                case 1: row = playLayout1[step][slot]; break;
                case 2: row = playLayout2[step][slot]; break;
                case 3: row = playLayout3[step][slot]; break;
                case 4: row = playLayout4[step][slot]; break;
                case 5: row = playLayout5[step][slot]; break;
                case 6: row = playLayout6[step][slot]; break;
                case 7: row = playLayout7[step][slot]; break;
                case 8: row = playLayout8[step][slot]; break;
                case 11:
                    row = playLayout11[step][slot];
                    refY = Basketball.game.getBallY();
                    break;
                case 13: row = playLayout13[step][slot]; break;
                case 14: row = playLayout14[step][slot]; break;
                case 15:
                    row = playLayout15[step][slot];
                    refY = Basketball.game.getBallY();
                    break;
                case 16:
                    row = playLayout16[step][slot];
                    refX = Basketball.game.getOutPos(0);
                    refY = Basketball.game.getOutPos(1);
                    break;
                case 17:
                    row = playLayout17[step][slot];
                    refX = Basketball.game.getOutPos(0);
                    refY = Basketball.game.getOutPos(1);
                    break;
                default: row = defaultPlayLayout[step][slot]; break;
            }
            // The signs of refX and refY mirror the layout. For plays 16 and 17 they come from
            // getOutPos, and for plays 11 and 15 the y sign comes from the ball's y.
            int xSign = 1;
            if (refX < 0) xSign = -1;
            int ySign = 1;
            if (refY < 0) ySign = -1;
            target[0] = xSign * (row[0] << 10);
            target[1] = ySign * (row[1] << 10);
            // Only when refY is 0 (plays without a ball-relative sign) is y flipped by court
            // side, so the same table serves both halves.
            target[1] *= (refY == 0) ? side : 1;
            // Example: target y of 27 units is 27648. If refY is 30000, their sum exceeds
            // 51200, so adjustAim returns -30000 and the target stays inside the 50-unit bound.
            target[1] += (refX != 0) ? adjustAim(refY) : 0;
            // The other columns are copied as they are; lastStep is set last, so a throw earlier
            // leaves it unchanged.
            timer = row[2];
            role = row[3];
            passTarget = row[4];
            reachSq = row[5];
            lastStep = step;
        } catch (Exception e) {
        }
    }

    /**
     * The check uses the target y already written by loadTarget and mirrors the offset when the
     * sum would pass 51200 (50 units) either way.
     */
    int adjustAim(int yOffset) {
        if (Basketball.abs(target[1] + yOffset) > 51200) {
            return -yOffset;
        }
        return yOffset;
    }

    /**
     * guarded must be set, since every branch that does not return early faces it.
     */
    void updateDefense() {
        if (tryBallChase()) return;
        switch (mode) {
            case 1:
                pressCarrier();
                break;
            default:
                followGuarded();
                break;
        }
        faceTowards(guarded.getCurX(), guarded.getCurY(), false);
    }

    /**
     * Only slots 3 and 4 help against another player's carrier. Far carriers (basketDist 8 or
     * more) are chased only when their defender is in a wait. Near carriers are approached but
     * still allow the normal chase to run.
     */
    boolean tryBallChase() {
        if (slot != 3 && slot != 4) return false;
        Player2 carrier = Basketball.game.getBallCarrier();
        if (carrier == null || carrier == guarded) return false;
        if (carrier.getBasketDist() >= 8 && carrier.getGuarded().getWaitTime() <= 0) return false;
        if (carrier.getBasketDist() >= 8) {
            setBreakPos();
            tryStealFrom(carrier);
            faceTowards(carrier.getCurX(), carrier.getCurY(), false);
            return true;
        }
        moveTowards(carrier.getCurX(), carrier.getCurY());
        return false;
    }

    void chaseLooseBall() {
        if (!rebounding) return;
        // 33792 is 33 units; only a falling ball above that height is tracked to its landing
        // target, otherwise the player heads for the ball itself.
        if (Basketball.game.getBallZ() > 33792 && Basketball.game.getVelocityZ() < 0) {
            int targetX = Basketball.game.getTargetX();
            int targetY = Basketball.game.getTargetY();
            int diffX = Basketball.abs(targetX - curPos[0] >> 10);
            int diffY = Basketball.abs(targetY - curPos[1] >> 10);
            // Example: a landing spot 2 units away on both axes gives 8, so the player walks
            // there; 1 unit on each gives 2, under 6, so it jumps.
            if (diffX * diffX + diffY * diffY < 6) {
                jumpForBall();
            } else {
                target[0] = targetX;
                target[1] = targetY;
            }
        } else {
            target[0] = Basketball.game.getBallX();
            target[1] = Basketball.game.getBallY();
        }
        faceTowards(Basketball.game.getBallX(), Basketball.game.getBallY(), false);
    }

    void setTargetToBall() {
        target[0] = Basketball.game.getBallX();
        target[1] = Basketball.game.getBallY();
    }

    void followGuarded() {
        int guardedX = guarded.getCurX();
        int guardedY = guarded.getCurY();
        // In mode 0 a defender whose man is on the positive side*y half drops back to its zone
        // spot instead.
        if (mode == 0 && guardedY * side > 0) {
            setDefenseSpot();
            return;
        }
        moveTowards(guardedX, guardedY);
        if (guarded.hasBall()) {
            tryStealFrom(guarded);
        }
    }

    void pressCarrier() {
        Player2 carrier = Basketball.game.getBallCarrier();
        if (carrier == null) {
            setDefenseSpot();
            return;
        }
        int carrierX = carrier.getCurX();
        int carrierY = carrier.getCurY();
        int diffX = Basketball.abs(carrierX - curPos[0] >> 10);
        int diffY = Basketball.abs(carrierY - curPos[1] >> 10);
        int distSq = diffX * diffX + diffY * diffY;
        // A carrier on the positive side*y half sends the presser back to its spot whatever the
        // distance.
        if (carrierY * side > 0) {
            setDefenseSpot();
            return;
        }
        // Example: a carrier 3 units across and 2 deep gives 13, under 16, so a steal is tried; 5
        // and 2 give 29, under 32, so the presser closes in.
        if (distSq < 16) {
            tryStealFrom(carrier);
            return;
        }
        if (distSq < 32 || guarded.hasBall()) {
            moveTowards(carrierX, carrierY);
            return;
        }
        setDefenseSpot();
    }

    /**
     * One axis wins when it exceeds twice the other, otherwise a diagonal is used. Example: (10,
     * 3) gives right (4) and (4, 3) bottom-right (3). A dx of 0 falls into the left branch, and
     * (0, 0) returns 7.
     */
    int getDirection(int dx, int dy) {
        int dir;
        if (dx > 0) {
            if (dy > 0) {
                if (Basketball.abs(dx) > 2 * Basketball.abs(dy)) {
                    dir = 4; // DIR_RIGHT
                } else if (Basketball.abs(dy) > 2 * Basketball.abs(dx)) {
                    dir = 2; // DIR_BOTTOM
                } else {
                    dir = 3; // DIR_BOTTOM_RIGHT
                }
            } else {
                if (Basketball.abs(dx) > 2 * Basketball.abs(dy)) {
                    dir = 4; // DIR_RIGHT
                } else if (Basketball.abs(dy) > 2 * Basketball.abs(dx)) {
                    dir = 6; // DIR_TOP
                } else {
                    dir = 5; // DIR_TOP_RIGHT
                }
            }
        } else {
            if (dy > 0) {
                if (Basketball.abs(dx) > 2 * Basketball.abs(dy)) {
                    dir = 0; // DIR_LEFT
                } else if (Basketball.abs(dy) > 2 * Basketball.abs(dx)) {
                    dir = 2; // DIR_BOTTOM
                } else {
                    dir = 1; // DIR_BOTTOM_LEFT
                }
            } else {
                if (Basketball.abs(dx) > 2 * Basketball.abs(dy)) {
                    dir = 0; // DIR_LEFT
                } else if (Basketball.abs(dy) > 2 * Basketball.abs(dx)) {
                    dir = 6; // DIR_TOP
                } else {
                    dir = 7; // DIR_TOP_LEFT
                }
            }
        }
        return dir;
    }

    void moveTowards(int goalX, int goalY) {
        // Direction from the goal toward the basket at y = -side * 42 units, so the target sits
        // between the goal and that basket.
        int dir = getDirection(0 - goalX, 43008 * -side - goalY);
        int[] velDir = new int[2];
        getDirVec(dir, velDir);
        int dist = 3;
        // The offset is 3/8 of a full velocity; example maxSpeed 14000 gives 5250 raw, about 5
        // units.
        int offsetX = dist * velDir[0] / 8;
        int offsetY = dist * velDir[1] / 8;
        target[0] = goalX + offsetX;
        target[1] = goalY + offsetY;
    }

    boolean tryStealFrom(Player2 opponent) {
        int opX = opponent.getCurX();
        int opY = opponent.getCurY();
        int gx = Basketball.abs(opX - curPos[0] >> 10);
        int gy = Basketball.abs(opY - curPos[1] >> 10);
        // The defender must be within 4 units and nearer the basket than the opponent; a shooting,
        // layup or dunking opponent draws a block jump, any other makes the defender plant and
        // start action 4.
        if (gx * gx + gy * gy < 16 && basketDist < opponent.getDistance()) {
            int opAction = opponent.getAction();
            if (opAction == 2 || opAction == 7 || opAction == 9) {
                jumpToBlock();
            } else {
                target[0] = curPos[0];
                target[1] = curPos[1];
                action = 4;
            }
            return true;
        }
        return false;
    }

    /**
     * Close shots (distance < 8) facing away from the basket stay jump shots. Otherwise higher
     * aggression widens the dunk range of the 0..9 roll, and the user's team gets one extra point.
     * Rolls 2 and above that miss the dunk range become layups.
     */
    int pickOption(int distance) {
        if (distance < 8) {
            int dir = getDirection(0 - curPos[0], side * 43008 - curPos[1]);
            // With side 1 the basket is at y = 42 units, and directions 5, 6 and 7 arise only when
            // dy is zero or negative, that is level with or beyond the basket; such spots get a
            // jump shot.
            if ((side > 0 && (dir == 6 || dir == 5 || dir == 7)) || (side < 0 && (dir == 1 || dir == 2 || dir == 3))) {
                return 2;
            }
            int dunkRoll = Basketball.random() % 10;
            // Example: with aggression 3, a user's player dunks on rolls 7..9 and a CPU player on
            // 8..9.
            if (dunkRoll >= (userTeam ? 10 : 11) - aggression) {
                return 9; // DUNK
            }
            if (dunkRoll > 1) {
                return 7; // LAYUP
            }
        }
        return 2;
    }

    /**
     * Returns true when a 0..99 roll exceeds the threshold. A trailing team (difference over 5, 10
     * or 15) lowers the threshold by 5, 10 or 15. Each defender within 4 units (5 for the user) who is
     * no farther from the basket adds 4 times their average skill.
     */
    boolean isShotGood() {
        int shotRoll = Basketball.random() % 100;
        int threshold = 0;
        int shotBonus = 0;
        // The score gap is the guarded player's team minus this team.
        int opponentScore = Basketball.game.getTeamPoints(guarded.getCourtIndex());
        int ownScore = Basketball.game.getTeamPoints(courtIndex);
        int diff = opponentScore - ownScore;
        if (diff > 15) {
            shotBonus = 15;
        } else if (diff > 10) {
            shotBonus = 10;
        } else if (diff > 5) {
            shotBonus = 5;
        }
        int defPenalty = 0;
        // A defender counts when within the radius on both axes, a square rather than a circle,
        // and no farther from the basket.
        int radiusX = userTeam ? 5 : 4;
        int radiusY = userTeam ? 5 : 4;
        for (int i = 0; i < 5; i++) {
            int diffX = Basketball.abs(curPos[0] - opponents[i].getCurX()) >> 10;
            int diffY = Basketball.abs(curPos[1] - opponents[i].getCurY()) >> 10;
            if (diffX <= radiusX && diffY <= radiusY && opponents[i].getDistance() <= basketDist) {
                defPenalty += opponents[i].getAverageSkill() * 4;
            }
        }
        int courtX = Basketball.abs(curPos[0]) >> 10;
        int courtY = Basketball.abs(curPos[1]) >> 10;
        // Example: at |x| 5 units the limit is 15, so |y| 20 units within distance 27 is a
        // two-pointer, while |y| 15 or a distance of 28 makes it a three.
        int shotType = (depthLimits[courtX] < courtY && distance <= 27) ? 2 : 3; // SHOT_TWO : SHOT_THREE
        // CPU shooters lose 1 skill point on threes and 4 on twos.
        int patience = userTeam ? 0 : (shotType == 3 ? 1 : 4);
        switch (action) {
            case 2: // SHOT
                if (shotType == 3) {
                    // Example: longShooting 8 on a CPU three within 30 units, with no defenders
                    // and no deficit, passes skill 5 and gets 30, so rolls above 30 go in.
                    threshold = shotThreshold(longShooting - 2 - patience, 22, defPenalty) - shotBonus;
                    break;
                }
                threshold = shotThreshold(closeShooting - patience, 8, defPenalty) - shotBonus;
                break;
            case 7: // LAYUP
                // Layups ignore distance and defenders: closeShooting 7 for the user gives (10 -
                // 7) * 2 = 6.
                threshold = (10 - closeShooting - patience) * 2 - shotBonus;
                break;
            default:
                break;
        }
        // Actions other than 2 and 7 leave the threshold at 0.
        if (shotRoll > threshold) {
            return true;
        }
        return false;
    }

    /**
     * Returns a percentage that the roll must beat. Lower skill raises it by 6 per
     * point, distance over 30 adds 80, and nearby defenders add their penalty. centerDist is
     * computed but not included in the result.
     */
    int shotThreshold(int skill, int baseDistance, int defPenalty) {
        int divisor = 3;
        if (baseDistance == 22) {
            divisor = 1;
        }
        int centerDist = (distance - baseDistance) / divisor * 5;
        int specialFactor = (distance > 30) ? 80 : 0;
        // Example: skill 5 at distance 25 with no defenders gives 30; beyond 30 units it becomes
        // 110, which no roll up to 99 beats.
        return (10 - skill) * 6 + specialFactor + defPenalty;
    }

    boolean shouldShoot() {
        int driveRoll = Basketball.random() % 100;
        // distance, dx and dy are refreshed first because the range checks below read distance.
        computeDistance();
        int defPenalty = 0;
        for (int i = 0; i < 5; i++) {
            int diffX = Basketball.abs(curPos[0] - opponents[i].getCurX()) >> 10;
            int diffY = Basketball.abs(curPos[1] - opponents[i].getCurY()) >> 10;
            // Counts defenders within 4 units on both axes, bounds exclusive, whose basketDist
            // exceeds this player's.
            if (diffX < 4 && diffY < 4 && basketDist < opponents[i].getDistance()) {
                defPenalty += opponents[i].getAverageSkill() * 4;
            }
        }
        // Nothing beyond 30 units is attempted.
        if (distance > 30) {
            return false;
        }
        int threshold;
        if (distance > 27) {
            threshold = shotThreshold(longShooting - 2, 22, defPenalty);
        } else if (distance > 22) {
            threshold = shotThreshold(longShooting - 2, 22, defPenalty);
        } else {
            threshold = shotThreshold(longShooting - 2, 22, defPenalty);
        }
        // Slot 0 needs a roll 20 higher. Example: longShooting 7 at 20 units without defenders
        // gives 30, so slot 0 shoots above 50 and the others above 30.
        if (driveRoll > threshold + (slot == 0 ? 20 : 0)) {
            return true;
        }
        return false;
    }

    // Aims at a point in front of the basket, shifted toward the player's side of the lane
    void aimNearBasket() {
        int atDepthY = 41008;
        int aimX = 0;
        if (side == -1) atDepthY = -atDepthY;
        // More than 2000 raw, about 2 units, off centre shifts the aim 1000 raw toward that side.
        if (curPos[0] > 2000) {
            aimX = 1000;
        } else if (curPos[0] < -2000) {
            aimX = -1000;
        }
        dx = aimX - curPos[0];
        dy = atDepthY - curPos[1];
        int gx = dx >> 10;
        int gy = dy >> 10;
        // atDepthY sits 2000 raw short of the basket line at 43008.
        distance = Basketball.sqrt(gx * gx + gy * gy);
    }

    /**
     * Euclidean distance in whole units to the basket at y = side * 42 units; dx and dy keep the
     * raw vector, which the shot and layup trajectories divide into steps.
     */
    void computeDistance() {
        dx = 0 - curPos[0];
        dy = side * 43008 - curPos[1];
        int gx = dx >> 10;
        int gy = dy >> 10;
        distance = Basketball.sqrt(gx * gx + gy * gy);
    }

    /**
     * Manhattan distance in whole units to the basket at y = ±42 units (43008 = 42 << 10). The
     * basket half chosen depends on onOffense.
     */
    int getDepth() {
        int absX = Basketball.abs(0 - curPos[0]) >> 10;
        int absY;
        if (onOffense) {
            absY = Basketball.abs(side * 43008 - curPos[1]) >> 10;
        } else {
            absY = Basketball.abs(-side * 43008 - curPos[1]) >> 10;
        }
        basketDist = absX + absY;
        return basketDist;
    }

    /**
     * Turns a slot number into a teammates index. Example for slot 2: slot 3 maps to 2 and slot 1
     * stays 1.
     */
    int adjustIndex(int rawIndex) {
        int real = rawIndex;
        if (rawIndex > slot) {
            real--;
        }
        return real;
    }

    /**
     * Writes the velocity for a direction into outVel[0..1]. Axis directions use maxSpeed;
     * diagonals use diagonalSpeed on both axes. Any other value leaves outVel unchanged.
     */
    void getDirVec(int dir, int[] outVel) {
        switch (dir) {
            case 0: // DIR_LEFT
                outVel[0] = -1 * maxSpeed;
                outVel[1] = 0 * maxSpeed;
                break;
            case 1: // DIR_BOTTOM_LEFT
                outVel[0] = -1 * diagonalSpeed;
                outVel[1] = 1 * diagonalSpeed;
                break;
            case 2: // DIR_BOTTOM
                outVel[0] = 0 * maxSpeed;
                outVel[1] = 1 * maxSpeed;
                break;
            case 3: // DIR_BOTTOM_RIGHT
                outVel[0] = 1 * diagonalSpeed;
                outVel[1] = 1 * diagonalSpeed;
                break;
            case 4: // DIR_RIGHT
                outVel[0] = 1 * maxSpeed;
                outVel[1] = 0 * maxSpeed;
                break;
            case 5: // DIR_TOP_RIGHT
                outVel[0] = 1 * diagonalSpeed;
                outVel[1] = -1 * diagonalSpeed;
                break;
            case 6: // DIR_TOP
                outVel[0] = 0 * maxSpeed;
                outVel[1] = -1 * maxSpeed;
                break;
            case 7: // DIR_TOP_LEFT
                outVel[0] = -1 * diagonalSpeed;
                outVel[1] = -1 * diagonalSpeed;
                break;
            default:
                break;
        }
    }

    /**
     * The first pass keeps teammates whose direction from the reference point is within one step
     * of facingDir, wrapping between 0 and 7, and takes the nearest; if none qualify the second
     * pass takes the nearest of all. Role-3 teammates are skipped both times, and if all four are
     * role 3 teammates[0] is returned.
     */
    Player2 findNearest(boolean preferFacing, int facingDir, int refX, int refY) {
        int bestDist = 99999;
        int bestIdx = 0;
        boolean needsFallback = true;
        if (preferFacing) {
            for (int i = 0; i < 4; i++) {
                if (teammates[i].getRole() == 3) continue;
                int diffX = teammates[i].getCurX() - refX >> 10;
                int diffY = teammates[i].getCurY() - refY >> 10;
                int teamDir = getDirection(diffX, diffY);
                int rel = teamDir - facingDir;
                if (rel < 2 && rel > -2 || rel > 6 || rel < -6) {
                    int d2 = diffX * diffX + diffY * diffY;
                    if (d2 < bestDist) {
                        bestIdx = i;
                        bestDist = d2;
                        needsFallback = false;
                    }
                }
            }
        }
        if (needsFallback) {
            for (int i = 0; i < 4; i++) {
                if (teammates[i].getRole() == 3) continue;
                int diffX = teammates[i].getCurX() - refX >> 10;
                int diffY = teammates[i].getCurY() - refY >> 10;
                int d2 = diffX * diffX + diffY * diffY;
                if (d2 < bestDist) {
                    bestIdx = i;
                    bestDist = d2;
                }
            }
        }
        return teammates[bestIdx];
    }

    /**
     * A passer still on its back half (side * y below 0) can reach anyone; otherwise only
     * teammates on the forward half count.
     */
    boolean isFree(int teammateIdx) {
        if (teammates[teammateIdx].getRole() == 3) return false;
        return curPos[1] * side < 0 || teammates[teammateIdx].getCurY() * side > 0;
    }

    /**
     * Orders teammate indices by descending closeShooting with a 4-pass bubble sort. A roll then offers
     * the highest first: above 60 takes the first, above 30 the second, and so on. A candidate is
     * taken only if isFree; otherwise the next lower tier is tried. Returns null when no tier
     * matches.
     */
    Player2 pickPassTarget() {
        int[] candidates = new int[4];
        candidates[0] = 0;
        candidates[1] = 1;
        candidates[2] = 2;
        candidates[3] = 3;
        for (int c = 0; c < 4; c++) {
            for (int j = 0; j < 3; j++) {
                // Swaps happen only on a strict difference, so teammates with equal closeShooting
                // keep index order.
                if (teammates[candidates[j]].getCloseShooting() < teammates[candidates[j + 1]].getCloseShooting()) {
                    int tmp = candidates[j];
                    candidates[j] = candidates[j + 1];
                    candidates[j + 1] = tmp;
                }
            }
        }
        // Example: a roll of 45 skips the best shooter and tries the second; if that one is not
        // free it falls to the third (45 > 10) and then the fourth. A roll of 0 returns null.
        int passRoll = Basketball.random() % 100;
        if (passRoll > 60 && isFree(candidates[0])) return teammates[candidates[0]];
        if (passRoll > 30 && isFree(candidates[1])) return teammates[candidates[1]];
        if (passRoll > 10 && isFree(candidates[2])) return teammates[candidates[2]];
        if (passRoll > 0 && isFree(candidates[3])) return teammates[candidates[3]];
        return null;
    }

    /**
     * A 0..9 roll against jumping: high rolls block, slightly lower rolls deflect. Example:
     * jumping 8 blocks on 9 and deflects on 7..8.
     */
    boolean tryBlockOrDeflect() {
        int feintRoll = Basketball.random() % 10;
        if (feintRoll > 16 - jumping) {
            blockShot();
            return true;
        }
        if (feintRoll > 14 - jumping) {
            deflectShot();
            return true;
        }
        return false;
    }

    boolean tryTrap(Player2 opponent) {
        int myX = pos[0];
        int opX = opponent.getPosX();
        trapper = opponent;
        // Same-team pairs and any inbounding team rule out a trap.
        if (opponent.getCourtIndex() == courtIndex || Basketball.game.isInbounding(courtIndex) || Basketball.game.isInbounding(opponent.getCourtIndex())) {
            return false;
        }
        // The opponent must be in action 4 and this player walking.
        if (opponent.getAction() != 4) {
            return false;
        }
        if (action != 1) {
            return false;
        }
        // 3072 is 3 units; both axes are checked on pos, the uncommitted positions.
        if (myX + 3072 < opX || myX - 3072 > opX) {
            return false;
        }
        int myY = pos[1];
        int opY = opponent.getPosY();
        if (myY + 3072 < opY || myY - 3072 > opY) {
            return false;
        }
        int dir = getDirection(opX - myX, opY - myY);
        int turnDir = dir - facing;
        // The opponent must lie within one direction step of this player's facing, wrapping
        // between 0 and 7.
        if (turnDir < 2 && turnDir > -2 || turnDir >= 6 || turnDir <= -6) {
            onTrapped(opponent);
            return true;
        }
        return false;
    }

    /**
     * Only certain game states allow a block or catch, and never while shooting, passing or
     * dunking. A jumping player (action 5) near the ball rolls for a block or deflection.
     * Otherwise a ball within ±28 units of height is caught, which starts the short window in
     * assistTime.
     */
    boolean tryBlock() {
        int ballState = Basketball.game.getBallState();
        // Only ball states 0, 2, 5, 6 and 8 allow a touch.
        if (ballState != 0 && ballState != 6 && ballState != 5 && ballState != 2 && ballState != 8) return false;
        if (action == 8 || action == 16 || action == 9 || action == 7 || action == 2) return false;
        // State 5 is open only to the slot-1 attacker while its team is inbounding, state 6 only
        // to the flagged receiver.
        if (ballState == 5 && (slot != 1 || !Basketball.game.isInbounding(courtIndex) || !onOffense)) return false;
        if (ballState == 6 && !receivingPass) return false;
        int ballX = Basketball.game.getBallX();
        int ballY = Basketball.game.getBallY();
        int ballZ = Basketball.game.getBallZ();
        int margin = 3072;
        // The box is open within margin + 512 raw of the ball on each axis: 3.5 units, or 6.5
        // units in ball state 8.
        if (Basketball.game.getBallState() == 8) margin = 6144;
        if (curPos[0] + margin <= ballX - 512 || curPos[0] - margin >= ballX + 512) return false;
        if (curPos[1] + margin <= ballY - 512 || curPos[1] - margin >= ballY + 512) return false;
        if (action == 5) {
            // A jumper reaches 50 units above its own height; the roll may fail, and the method
            // returns false either way.
            if (curPos[2] + 51200 > ballZ - 512) {
                tryBlockOrDeflect();
            }
        } else if (curPos[2] + 28672 > ballZ - 512 && curPos[2] - 28672 < ballZ - 512) {
            // assistTime 12 opens the window for crediting the passer; update counts it down while
            // the ball is held and zeroes it otherwise.
            assistTime = 12;
            takeBall();
            return true;
        }
        return false;
    }

    /**
     * Keeps players on the floor (z >= 0) and inside ±24600 x and ±48128 y, or ±28672 and ±51200
     * when isInbounding is true for this court index. The normal bound keeps |x| >> 10 at 24 or
     * less, the last index of depthLimits.
     */
    void clampPos() {
        int clampX = 24600;
        int clampY = 48128;
        if (Basketball.game.isInbounding(courtIndex)) {
            clampX = 28672;
            clampY = 51200;
        }
        if (curPos[2] < 0) curPos[2] = 0;
        if (Basketball.abs(curPos[0]) > clampX) {
            if (curPos[0] > 0) {
                curPos[0] = clampX;
            } else {
                curPos[0] = -clampX;
            }
        }
        if (Basketball.abs(curPos[1]) > clampY) {
            if (curPos[1] > 0) {
                curPos[1] = clampY;
            } else {
                curPos[1] = -clampY;
            }
        }
    }

    boolean tryRandomSteal(Player2 opponent) {
        // The absolute roll modulo 10 being 7, 8 or 9 hands a steal attempt to the opponent.
        if (Basketball.abs(Basketball.random() % 10) > 6) {
            opponent.tryStealRoll();
            return true;
        }
        return false;
    }

    void reactToCarrier() {
        int ballState = Basketball.game.getBallState();
        // A passer mid-pass tells its receiver to shoot right after the catch.
        if (busy && action == 8 && receiver != null) {
            receiver.setShotRequested();
        }
        if (busy || isSpecialState()) return;

        Player2 carrier = Basketball.game.getBallCarrier();
        int carrierAction = 0;
        if (carrier != null) {
            carrierAction = carrier.getAction();
        }
        // Priority: the holder shoots; a loose ball (states 0, 1, 7) means jump for it; a carrier
        // in action 3, 1, 8, 14 or 16 invites a steal roll; a defender otherwise jumps to block.
        if (hasBall) {
            requestShot();
        } else if (ballState == 1 || ballState == 0 || ballState == 7) {
            jumpForBall();
        } else if (carrierAction == 3 || carrierAction == 1 || carrierAction == 8
                   || carrierAction == 14 || carrierAction == 16) {
            tryStealRoll();
        } else if (!onOffense) {
            jumpToBlock();
        }
    }

    void passToOpenOrAhead() {
        if (busy) return;
        // In plays 15 and 17 only the role-7 holder may pass here.
        if (isSpecialState() && role != 7) return;

        if (hasBall) {
            int targetSlot = -999;
            for (int i = 0; i < 4; i++) {
                if (teammates[i].canShoot()) {
                    // The player that the open teammate guards is slowed for 2000 time units
                    // before the pass.
                    teammates[i].slowDefender();
                    // Teammate index to slot number, turned back by adjustIndex inside aimAt; with
                    // nobody open, -999 passes to the nearest teammate in the facing direction.
                    if (i >= slot) {
                        targetSlot = i + 1;
                    } else {
                        targetSlot = i;
                    }
                    break;
                }
            }
            aimAt(targetSlot);
        }
    }

    void callForBall() {
        // CPU holders pass to the caller at once; on the user's team the caller only gets the
        // canShoot flag.
        if (!userTeam) {
            for (int i = 0; i < 4; i++) {
                if (teammates[i].hasBall()) {
                    teammates[i].aimAt(slot);
                }
            }
        }
        setShotReady(true);
    }

    /**
     * At most one player on the court awaits a pass. Clearing others passes false, so there is no
     * further recursion.
     */
    void setReceiving(boolean receivingPass, Player2 passer) {
        this.receivingPass = receivingPass;
        if (this.receivingPass) {
            this.passer = passer;
            for (int i = 0; i < 4; i++) {
                teammates[i].setReceiving(false, null);
            }
            for (int i = 0; i < 5; i++) {
                opponents[i].setReceiving(false, null);
            }
        }
    }

    void sendShot() {
        if (!hasBall) return;
        // Example: distance 21 gives 8 steps; starting 20480 high, the vertical speed is (30720 -
        // 20480) / 8 * 8 + 18000 * 8 / 2 = 82240.
        int steps = 5 + distance / 7;
        int startX = curPos[0];
        int startY = curPos[1];
        int startZ = curPos[2] + (ballHeight << 10);
        int segX = dx / steps * 8;
        int segY = dy / steps * 8;
        int segZ = (30720 - startZ) / steps * 8 + 18000 * steps / 2;
        Basketball.game.setVelocity(segX, segY, segZ);
        Basketball.game.setPosition(startX, startY, startZ);
        Basketball.game.setBallCarrier(null);
        // State 8 with setShotGoesIn(false) and 2 points, the ball marked free at once.
        Basketball.game.setBallState(8);
        Basketball.game.setShotGoesIn(false);
        Basketball.game.setBallFree(true);
        Basketball.game.setShotPoints(2);
        hasBall = false;
    }

    void startPass() {
        // receiver must already be set; marking it clears the flag on everyone else, and passTo
        // releases the ball on frame 4 of action 8.
        receiver.setReceiving(true, this);
        action = 8;
        frame = 0;
        busy = true;
        faceTowards(receiver.getCurX(), receiver.getCurY(), true);
    }

    void passTo() {
        if (!hasBall) return;
        int dxPass = receiver.getCurX() - curPos[0];
        int dyPass = receiver.getCurY() - curPos[1];
        // Example: a receiver 14 units away in x gives 2 + 14 / 7 = 4 steps, 14336 / 4 = 3584 per
        // step and a ball velocity of 28672.
        int distPass = 2 + Basketball.sqrt((dxPass >> 10) * (dxPass >> 10) + (dyPass >> 10) * (dyPass >> 10)) / 7;
        int segXPass = dxPass / distPass;
        int segYPass = dyPass / distPass;
        int startXPass = curPos[0];
        int startYPass = curPos[1];
        // Passes leave at 20480 (20 units) of height in ball state 6, where only the flagged
        // receiver may catch.
        int startZPass = 20480;
        Basketball.game.setVelocity(8 * segXPass, 8 * segYPass, 0);
        Basketball.game.setPosition(startXPass, startYPass, startZPass);
        Basketball.game.setBallCarrier(null);
        Basketball.game.setBallState(6);
        hasBall = false;
        faceTowards(receiver.getCurX(), receiver.getCurY(), true);
    }

    void requestShot() {
        if (!busy) {
            startShotAction();
        }
    }

    void aimAt(int targetIdx) {
        if (busy) return;
        if (!hasBall) return;
        // -99 uses the rated pick and gives up if none is free; -999 takes the nearest teammate
        // ahead; any other value is a slot number.
        if (targetIdx == -99) {
            receiver = pickPassTarget();
            if (receiver == null) return;
        } else if (targetIdx == -999) {
            receiver = findNearest(true, shownFacing, curPos[0], curPos[1]);
        } else {
            int realIdx = adjustIndex(targetIdx);
            receiver = teammates[realIdx];
            // A pass from the forward half to a teammate on the back half is dropped.
            if (curPos[1] * side > 0 && receiver.getCurY() * side < 0) return;
        }
        startPass();
    }

    boolean tryStealRoll() {
        // Inbounding by the guarded player's team blocks steals.
        if (busy) return false;
        if (Basketball.game.isInbounding(guarded.getCourtIndex())) return false;

        Player2 carrier = Basketball.game.getBallCarrier();
        if (carrier == null) return false;

        int carrierX = carrier.getCurX();
        int carrierY = carrier.getCurY();
        int diffX = Basketball.abs(carrierX - curPos[0] >> 10);
        int diffY = Basketball.abs(carrierY - curPos[1] >> 10);
        if (diffX * diffX + diffY * diffY > 16) return false;

        int stealRoll = Basketball.random() % 10;
        int carrierPassing = carrier.getPassing();
        // Example: defender skill 6 and carrier passing 5 give 5; 2 is added if the carrier is not
        // on the positive side*y half, and 2 taken off if its basketDist is under 20.
        int threshold = 6 - getAverageSkill() + carrierPassing;

        // The defender commits to action 15 and busy before the roll, so a failed steal still
        // costs the animation.
        target[0] = curPos[0];
        target[1] = curPos[1];
        action = 15;
        frame = 0;
        busy = true;

        boolean carrierAhead = carrier.getCurY() * side > 0;
        boolean carrierClose = carrier.getDistance() < 20;
        int threshAdj = threshold
            + (carrierAhead ? 0 : 2)
            + (carrierClose ? -2 : 0);

        // A success records a turnover and the stolen flag for the guarded player's court index,
        // counts the steal, announces it and takes the ball; busy is set again after takeBall's
        // catch setup.
        if (stealRoll > threshAdj) {
            Basketball.game.addTurnover(guarded.getCourtIndex(), 1);
            Basketball.game.setStolenFrom(guarded.getCourtIndex(), true);
            String stealMsg;
            switch (Basketball.random() & 1) {
                case 0:
                    stealMsg = Basketball.texts.getString(125);
                    break;
                default:
                    stealMsg = Basketball.texts.getString(124);
                    break;
            }
            String[] nameArgs = {getDisplayName()};
            Basketball.game.showMessage(
                Widget.formatString(stealMsg, 1, nameArgs, 0, null));
            steals++;
            takeBall();
            busy = true;
        } else {
            // On failure the defender waits as many calls as the carrier's passing rating.
            setWaitTime(carrierPassing);
        }
        return true;
    }

    void jumpToBlock() {
        if (busy) return;
        target[0] = curPos[0];
        target[1] = curPos[1];
        action = 5;
        frame = 0;
        busy = true;
        // Plants on the spot and jumps; tryBlock rolls for a block while action is 5.
        setJumpSpeed();
    }

    void jumpForBall() {
        if (busy) return;
        int ballX = Basketball.game.getBallX();
        int ballY = Basketball.game.getBallY();
        int diffX = Basketball.abs(curPos[0] - ballX >> 10);
        int diffY = Basketball.abs(curPos[1] - ballY >> 10);
        // A player not under user control jumps only within 4 units of the ball; a controlled
        // player jumps from anywhere.
        if (diffX * diffX + diffY * diffY >= 16 && !controlled) return;
        target[0] = curPos[0];
        target[1] = curPos[1];
        action = 6;
        frame = 0;
        busy = true;
        setJumpSpeed();
    }

    /**
     * On a roll above 6 - passing + the trapper's skill the player spins (startSpin) and
     * heads to the basket. Otherwise it pauses for twice the trapper's skill.
     */
    void trySpin() {
        int secondaryRoll = Basketball.random() % 10;
        int trapperSkill = (trapper != null) ? trapper.getAverageSkill() : 0;
        if (secondaryRoll > 6 - passing + trapperSkill) {
            startSpin();
            driveToBasket();
        } else {
            stopAndWait();
        }
    }

    void startShotAction() {
        computeDistance();
        // pickOption sets action 2 (jump shot), 7 (layup) or 9 (dunk).
        action = pickOption(distance);
        // Target and pos are pinned to the current spot so decide and integrate do not walk the
        // shooter away.
        for (int i = 0; i < 2; i++) {
            target[i] = curPos[i];
            pos[i] = curPos[i];
        }
        String[] nameArgs = new String[2];
        // The two low bits pick a text; jump shots share one text for rolls 2 and 3.
        int msgRoll = Basketball.random() & 3;
        switch (action) {
            case 2: {
                nameArgs[0] = getDisplayName();
                String shotMsg;
                switch (msgRoll) {
                    case 0:
                        shotMsg = Widget.formatString(Basketball.texts.getString(135), 1, nameArgs, 0, null);
                        break;
                    case 1:
                        shotMsg = Widget.formatString(Basketball.texts.getString(136), 1, nameArgs, 0, null);
                        break;
                    default:
                        shotMsg = Widget.formatString(Basketball.texts.getString(137), 1, nameArgs, 0, null);
                        break;
                }
                Basketball.game.showMessage(shotMsg);
                setJumpSpeed();
                break;
            }
            case 7: {
                nameArgs[0] = firstName;
                nameArgs[1] = lastName;
                String shotMsg;
                switch (msgRoll) {
                    case 0:
                        shotMsg = Widget.formatString(Basketball.texts.getString(131), 2, nameArgs, 0, null);
                        break;
                    case 1:
                        shotMsg = Widget.formatString(Basketball.texts.getString(132), 2, nameArgs, 0, null);
                        break;
                    case 2:
                        shotMsg = Widget.formatString(Basketball.texts.getString(133), 2, nameArgs, 0, null);
                        break;
                    default:
                        shotMsg = Widget.formatString(Basketball.texts.getString(134), 2, nameArgs, 0, null);
                        break;
                }
                Basketball.game.showMessage(shotMsg);
                // Layups carry on forward at two thirds of full speed; update keeps this velocity
                // for action 7.
                getDirVec(facing, vel);
                vel[0] = 2 * vel[0] / 3;
                vel[1] = 2 * vel[1] / 3;
                setJumpSpeed();
                break;
            }
            case 9:
            case 10:
            case 11: {
                nameArgs[0] = getDisplayName();
                String shotMsg;
                switch (msgRoll) {
                    case 0:
                        shotMsg = Widget.formatString(Basketball.texts.getString(127), 1, nameArgs, 0, null);
                        break;
                    case 1:
                        shotMsg = Widget.formatString(Basketball.texts.getString(128), 1, nameArgs, 0, null);
                        break;
                    case 2:
                        shotMsg = Widget.formatString(Basketball.texts.getString(129), 1, nameArgs, 0, null);
                        break;
                    default:
                        shotMsg = Widget.formatString(Basketball.texts.getString(130), 1, nameArgs, 0, null);
                        break;
                }
                Basketball.game.showMessage(shotMsg);
                // A dunk launches the player, who keeps the ball until dunk() runs on frame 9.
                launchAtBasket();
                break;
            }
            default:
                break;
        }
        faceTowards(0, 43008 * side, true);
        busy = true;
        frame = 0;
    }

    /**
     * Same trajectory scheme as sendShot, but with more steps (9 + distance/4) and a start 2000
     * higher. The outcome roll from isShotGood is stored as rim contact before the ball is
     * released.
     */
    void shootBall() {
        if (!hasBall) return;
        int gravity = 9000;
        // Example: distance 20 gives 9 + 5 = 14 steps; the extra 2000 raises the release point.
        int steps = 9 + distance / 4;
        int startX = curPos[0];
        int startY = curPos[1];
        int startZ = curPos[2] + 2000 + (ballHeight << 10);
        int segVelX = dx / steps * 8;
        int segVelY = dy / steps * 8;
        int segVelZ = (30720 - startZ) / steps * 8 + gravity * steps / 2;
        // The outcome is rolled before the ball state changes.
        boolean accurateShot = isShotGood();
        Basketball.game.setVelocity(segVelX, segVelY, segVelZ);
        Basketball.game.setPosition(startX, startY, startZ);
        Basketball.game.setBallCarrier(null);
        Basketball.game.setBallState(2);
        Basketball.game.setShotGoesIn(accurateShot);
        // Shots from more than 22 units are marked free.
        Basketball.game.setBallFree(distance > 22);
        int xCellIdx = Basketball.abs(startX) >> 10;
        int yNorm = Basketball.abs(startY) >> 10;
        // Same two/three classification as isShotGood, worked out from the release point.
        int shotType = (depthLimits[xCellIdx] < yNorm && distance <= 27) ? 2 : 3;
        // An assist needs a made shot inside the catch window and a recorded passer.
        if (accurateShot && assistTime > 0 && passer != null) {
            passer.addAssist();
        }
        if (shotType >= 3) {
            Basketball.game.setShotPoints(3); // three points
            threePointAttempts++;
        } else {
            Basketball.game.setShotPoints(2); // two points
            twoPointAttempts++;
        }
        hasBall = false;
    }

    void addAssist() {
        assists++;
    }

    void addRebound() {
        rebounds++;
    }

    /**
     * Launches the player rather than the ball: aimNearBasket aims dx, dy at a point in front of
     * the basket, and the player's own vel is set for a 9-step jump there. pending holds the
     * facing set here.
     */
    void launchAtBasket() {
        faceTowards(0, 43008 * side, true);
        aimNearBasket();
        int steps = 9;
        int segVelX = dx / steps * 8;
        int segVelY = dy / steps * 8;
        // Example: -2048 / 9 * 8 = -1816, plus 9000 * 9 / 2 = 40500, gives a launch speed of
        // 38684.
        int segVelZ = -2048 / steps * 8 + 9000 * steps / 2;
        vel[0] = segVelX;
        vel[1] = segVelY;
        vel[2] = segVelZ;
        pending = true;
    }

    void takeBall() {
        // Faces the ball instantly and plays the catch animation (action 12); announceBall(true)
        // then updates offense flags for all ten players.
        int ballX = Basketball.game.getBallX();
        int ballY = Basketball.game.getBallY();
        action = 12;
        frame = 0;
        faceTowards(ballX, ballY, true);
        Basketball.game.setBallCarrier(this);
        announceBall(true);
    }

    void dunk() {
        if (!hasBall) return;
        pending = false;
        faceTowards(0, side * 43008, true);
        // Action 13 stops integrate from moving or dropping the player vertically.
        action = 13;
        frame = 0;
        busy = true;
        twoPointAttempts++;
        vel[2] = 1;
        Basketball.game.setShotPoints(2); // two points
        Basketball.game.setBallCarrier(null);
        Basketball.game.setBallState(4);
        // The ball is set at x 0, y side * 42 units and z -101376 (-99 units) in state 4, scored
        // as 2 points.
        Basketball.game.setPosition(0, side * 43008, -101376);
        Basketball.game.setBallFree(true);
        hasBall = false;
        if (Basketball.vibrationEnabled) {
            Basketball.vibrate(250);
        }
        Basketball.playSound(Basketball.game.brickSound, 1);
    }

    void layup() {
        if (!hasBall) return;
        computeDistance();
        // Example: distance 12 gives 8 + 3 = 11 steps, with the same vertical formula as shootBall
        // and gravity 9000.
        int steps = 8 + distance / 4;
        int startX = curPos[0];
        int startY = curPos[1];
        int startZ = curPos[2] + (ballHeight << 10);
        int segVelX = dx / steps * 8;
        int segVelY = dy / steps * 8;
        int segVelZ = (30720 - startZ) / steps * 8 + 9000 * steps / 2;
        boolean accurateShot = isShotGood();
        Basketball.game.setShotPoints(2); // two points
        Basketball.game.setVelocity(segVelX, segVelY, segVelZ);
        Basketball.game.setPosition(startX, startY, startZ);
        Basketball.game.setBallCarrier(null);
        Basketball.game.setBallState(2);
        Basketball.game.setShotGoesIn(accurateShot);
        // Layups are not marked free, while jump shots are only past 22 units.
        Basketball.game.setBallFree(false);
        twoPointAttempts++;
        hasBall = false;
    }

    /**
     * Default spot per slot from defenseSpots, placed on the half opposite side.
     */
    void setDefenseSpot() {
        target[0] = defenseSpots[slot][0] << 10;
        // The multiplication by -side happens before the shift.
        target[1] = -side * defenseSpots[slot][1] << 10;
    }

    /**
     * instant is forwarded to setFacing, where true shows the new facing at once.
     */
    void faceTowards(int x2, int y2, boolean instant) {
        int dx2 = x2 - curPos[0];
        int dy2 = y2 - curPos[1];
        int direction = getDirection(dx2, dy2);
        setFacing(direction, instant);
    }

    /**
     * Jump speed grows with jumping. Example: jumping 6 gives 23000.
     */
    void setJumpSpeed() {
        vel[2] = 20000 + jumping * 500;
    }

    void blockShot() {
        Basketball.game.setShotGoesIn(false);
        // Reverses horizontal travel and halves vertical speed, marking this player as last touch
        // in loose-ball state 1.
        Basketball.game.setVelocity(-Basketball.game.getVelocityX(), -Basketball.game.getVelocityY(), Basketball.game.getVelocityZ() / 2);
        Basketball.game.setLastTouch(this);
        Basketball.game.setBallState(1);
        int msgRoll = Basketball.random() & 3;
        String[] nameArgs = new String[1];
        nameArgs[0] = getDisplayName();
        String blockText;
        switch (msgRoll) {
            case 0:
                blockText = Widget.formatString(Basketball.texts.getString(138), 1, nameArgs, 0, null);
                break;
            case 1:
                blockText = Widget.formatString(Basketball.texts.getString(139), 1, nameArgs, 0, null);
                break;
            case 2:
                blockText = Widget.formatString(Basketball.texts.getString(140), 1, nameArgs, 0, null);
                break;
            default:
                blockText = Widget.formatString(Basketball.texts.getString(141), 1, nameArgs, 0, null);
                break;
        }
        Basketball.game.showMessage(blockText);
        blocks++;
    }

    void deflectShot() {
        Basketball.game.setShotGoesIn(false);
        // Halves horizontal speed and keeps vertical speed, then the same loose-ball handling as a
        // block.
        Basketball.game.setVelocity(Basketball.game.getVelocityX() / 2, Basketball.game.getVelocityY() / 2, Basketball.game.getVelocityZ());
        Basketball.game.setBallState(1);
        Basketball.game.setLastTouch(this);
        String[] nameArgs = new String[1];
        nameArgs[0] = getDisplayName();
        String deflectMsg;
        switch (Basketball.random() & 1) {
            case 0:
                deflectMsg = Widget.formatString(Basketball.texts.getString(142), 1, nameArgs, 0, null);
                break;
            default:
                deflectMsg = Widget.formatString(Basketball.texts.getString(143), 1, nameArgs, 0, null);
                break;
        }
        Basketball.game.showMessage(deflectMsg);
        // Deflections count as blocks too.
        blocks++;
    }

    /**
     * trapper must be non-null here, because its waitTime is set to our passing value.
     */
    void startSpin() {
        action = 14;
        setFacing(getDirection(0 - curPos[0], side * 43008 - curPos[1]), true);
        busy = true;
        frame = 0;
        // Starting one past the shown facing lets animate end the spin when it wraps back round.
        spinFacing = (shownFacing + 1) % 8;
        trapper.setWaitTime(passing);
    }

    void stopAndWait() {
        // Copying curPos into pos cancels the movement integrated this update.
        for (int i = 0; i < 3; i++) {
            pos[i] = curPos[i];
        }
        // Example: a trapper with average skill 6 gives a wait of 12 calls; no trapper gives none.
        waitTime = (trapper != null) ? trapper.getAverageSkill() * 2 : 0;
    }

    /**
     * wasTrapped is set on every call. The ball holder either loses the ball on a roll, or if slot
     * 0 passes. An attacker of role 3 freezes the opponent; other attackers shift sideways.
     */
    void onTrapped(Player2 opponent) {
        wasTrapped = true;
        if (hasBall) {
            if (controlled || waitTime != 0) {
                if (!tryRandomSteal(opponent)) {
                    stopAndWait();
                }
            } else if (slot == 0) {
                aimAt(-99);
            } else {
                trySpin();
            }
        } else if (onOffense) {
            if (role == 3) {
                opponent.stopAndWait();
            } else {
                nudgeToCentre();
            }
        }
    }

    boolean tryPassToOpen() {
        // The first teammate with canShoot gets the pass; the return is false when the fallback
        // rated pick runs, even if it starts a pass.
        for (int i = 0; i < 4; i++) {
            if (!teammates[i].canShoot()) continue;
            int targetSlot = i;
            if (i >= slot) {
                targetSlot = i + 1;
            }
            aimAt(targetSlot);
            return true;
        }
        aimAt(-99);
        return false;
    }

    void nudgeToCentre() {
        // 5000 raw, about 4.9 units, toward the centre line; a target at x 0 moves to the positive
        // side.
        target[0] = (target[0] > 0) ? target[0] - 5000 : target[0] + 5000;
    }

    void setBreakPos() {
        // Slot 3 goes about 3.9 units to negative x and slot 4 to positive x, 39 units deep on the
        // -side half.
        target[0] = (slot == 3) ? -4000 : 4000;
        target[1] = -side * 39 << 10;
    }

    void driveToBasket() {
        idle = false;
        // The target is the basket at side * 42 units; idle is cleared so the player keeps moving.
        target[0] = 0;
        target[1] = 43008 * side;
    }

    void slowDefender() {
        // Slows the opponent this player marks.
        guarded.slowDown();
    }

    void slowDown() {
        slowed = true;
        // 2000 time units of halved horizontal speed, counted down by integrate's dt.
        slowTime = 2000;
    }

    void setShotRequested() {
        shotRequested = true;
    }

    boolean save() {
        // Record: 8 stat bytes, 11 booleans, then 37 ints (26 scalars and 11 vector entries), 167
        // bytes in all, which load reads in the same order. Ratings, names, player links,
        // courtIndex, slowed, slowTime, assistTime and shotRequested are not stored.
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream(167);
            DataOutputStream dos = new DataOutputStream(bos);
            // write() keeps only the low 8 bits of each counter.
            dos.write(twoPointAttempts);
            dos.write(threePointAttempts);
            dos.write(twoPointersMade);
            dos.write(threePointersMade);
            dos.write(steals);
            dos.write(assists);
            dos.write(rebounds);
            dos.write(blocks);
            dos.writeBoolean(controlled);
            dos.writeBoolean(userTeam);
            dos.writeBoolean(busy);
            dos.writeBoolean(hasBall);
            dos.writeBoolean(onOffense);
            dos.writeBoolean(pending);
            dos.writeBoolean(receivingPass);
            dos.writeBoolean(idle);
            dos.writeBoolean(canShoot);
            dos.writeBoolean(rebounding);
            dos.writeBoolean(wasTrapped);
            dos.writeInt(slot);
            dos.writeInt(mode);
            dos.writeInt(play);
            dos.writeInt(step);
            dos.writeInt(lastStep);
            dos.writeInt(timer);
            dos.writeInt(role);
            dos.writeInt(passTarget);
            dos.writeInt(distance);
            dos.writeInt(dx);
            dos.writeInt(dy);
            dos.writeInt(side);
            dos.writeInt(basketDist);
            dos.writeInt(ballOffsetX);
            dos.writeInt(ballHeight);
            dos.writeInt(poseIndex);
            dos.writeInt(frame);
            dos.writeInt(action);
            dos.writeInt(cooldown);
            dos.writeInt(waitTime);
            dos.writeInt(spinFacing);
            dos.writeInt(facing);
            dos.writeInt(shownFacing);
            dos.writeInt(maxSpeed);
            dos.writeInt(diagonalSpeed);
            dos.writeInt(reachSq);
            dos.writeInt(pos[0]);
            dos.writeInt(pos[1]);
            dos.writeInt(pos[2]);
            dos.writeInt(curPos[0]);
            dos.writeInt(curPos[1]);
            dos.writeInt(curPos[2]);
            dos.writeInt(vel[0]);
            dos.writeInt(vel[1]);
            dos.writeInt(vel[2]);
            dos.writeInt(target[0]);
            dos.writeInt(target[1]);
            // Returns false when fewer than 167 bytes are written; any exception also returns
            // false.
            if (Widget.writeBytes(bos.toByteArray(), 167) < 167) {
                return false;
            }
            dos.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    boolean load() {
        try {
            byte[] data = new byte[167];
            // Reads one fixed 167-byte record into a buffer before parsing.
            Widget.readBytes(data, 167);
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);
            // The byte casts restore the counters written by save, values past 127 coming back
            // negative.
            twoPointAttempts = (byte) dis.read();
            threePointAttempts = (byte) dis.read();
            twoPointersMade = (byte) dis.read();
            threePointersMade = (byte) dis.read();
            steals = (byte) dis.read();
            assists = (byte) dis.read();
            rebounds = (byte) dis.read();
            blocks = (byte) dis.read();
            controlled = dis.readBoolean();
            userTeam = dis.readBoolean();
            busy = dis.readBoolean();
            hasBall = dis.readBoolean();
            onOffense = dis.readBoolean();
            pending = dis.readBoolean();
            receivingPass = dis.readBoolean();
            idle = dis.readBoolean();
            canShoot = dis.readBoolean();
            rebounding = dis.readBoolean();
            wasTrapped = dis.readBoolean();
            slot = dis.readInt();
            mode = dis.readInt();
            play = dis.readInt();
            step = dis.readInt();
            lastStep = dis.readInt();
            timer = dis.readInt();
            role = dis.readInt();
            passTarget = dis.readInt();
            distance = dis.readInt();
            dx = dis.readInt();
            dy = dis.readInt();
            side = dis.readInt();
            basketDist = dis.readInt();
            ballOffsetX = dis.readInt();
            ballHeight = dis.readInt();
            poseIndex = dis.readInt();
            frame = dis.readInt();
            action = dis.readInt();
            cooldown = dis.readInt();
            waitTime = dis.readInt();
            spinFacing = dis.readInt();
            facing = dis.readInt();
            shownFacing = dis.readInt();
            maxSpeed = dis.readInt();
            diagonalSpeed = dis.readInt();
            reachSq = dis.readInt();
            pos[0] = dis.readInt();
            pos[1] = dis.readInt();
            pos[2] = dis.readInt();
            curPos[0] = dis.readInt();
            curPos[1] = dis.readInt();
            curPos[2] = dis.readInt();
            vel[0] = dis.readInt();
            vel[1] = dis.readInt();
            vel[2] = dis.readInt();
            target[0] = dis.readInt();
            target[1] = dis.readInt();
            dis.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
