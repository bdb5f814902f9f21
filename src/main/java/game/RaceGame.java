/*
 * Runs one race session of a mobile 3D driving game and supplies the fixed-point maths, drawing
 * and encoding helpers that other classes call statically. The constructor builds the player car
 * and four traffic cars, binds the camera director and renderer scene, then calls resetRace. After
 * that, update carries each frame's logic and paint its drawing. update steps the cars, HUD,
 * camera and the player's track-node progress, then updateGame runs the GAME_SETUP → GAME_PLAYING
 * → GAME_FINISHED state machine, whose rules depend on GameScreen.menuChoice (0 arcade against a
 * time limit, 1 time trial with ghost recording, 2 rally against recorded rival times). Many
 * fields are static and shared with GameScreen, GameMIDlet and MainCanvas, and startTransition,
 * updateTransition, isTransitionDone and drawTransition share one screen-transition timer.
 */
package game;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds both the per-race instance state and a set of static helpers; the static race and track
 * fields tie the two together.
 */
public final class RaceGame {

	/**
	 * sin, cos, angleDifference and lerpAngle take angles in quanta of 1/1024 degree, so 90
	 * degrees is 92160 and a full turn is 368640; the same shift removes the sine table's 1024
	 * scale.
	 */
	private static final int QUANTUM_SHIFT = 10;
	private static final int QUANTUM = 1 << QUANTUM_SHIFT;

	/**
	 * Guards initLayout so the screen size and HUD columns are measured only once; later canvas
	 * size changes are not picked up.
	 */
	public static boolean sizeInitialized = false;

	/**
	 * Static so the static drawing helpers and nextCameraView can reach the camera and the car it
	 * follows; each new RaceGame replaces them.
	 */
	public static CameraDirector race;
	public static TrackMap track;

	/**
	 * Set by setScreenMode; paint picks its background colour from it and setScreenMode picks the
	 * lighting.
	 */
	public static int screenMode;

	/**
	 * Index 0 is the player and indices 1 to 4 are traffic; update and paint walk this array and
	 * resetRace places the traffic cars.
	 */
	public Car[] cars;
	/**
	 * elapsed is race time in milliseconds, counted only in GAME_PLAYING; position is the rally
	 * place from 1 to 8, and positionGap is the millisecond difference to the first rival record
	 * at the last timing point, negative when the player is ahead.
	 */
	public static int elapsed, position, positionGap;
	/**
	 * Set in update when the last node step counted was -1, and read by paint to blink the centre
	 * icon.
	 */
	public boolean gainingPosition;
	/**
	 * checkpointIndex cycles through track.checkpointNodes in arcade mode and stopIndex through
	 * track.timingNodes in rally mode; timeLeft is arcade time remaining in milliseconds and ends
	 * the race when it drops below zero.
	 */
	public int checkpointIndex, stopIndex, timeLeft;
	/**
	 * progress is a signed count of node-to-node steps since the start, so progress divided by the
	 * node count gives the lap; currentSegment and previousSegment hold this frame's and last
	 * frame's node index for the player.
	 */
	public int progress, currentSegment, previousSegment;
	/**
	 * Frame counter for the blink; as a byte it wraps from 127 to -128, which floorMod in paint
	 * folds back into 0..9.
	 */
	public byte blinkTimer;
	public int gameState;
	/**
	 * gapDisplayTimer counts down in milliseconds from 2000 after each rally timing point and may
	 * go negative; stateTimer times the replay camera stages.
	 */
	public int gapDisplayTimer, stateTimer;

	static {

		screenMode = 0;
	}

	/**
	 * sampleTimer counts update calls, not milliseconds, between ghost samples; sampleIndex is the
	 * next free slot in samples.
	 */
	public int sampleTimer, sampleIndex;
	/**
	 * Replay car built from saved ghost samples in time trial; stays null when no samples have
	 * been loaded.
	 */
	public Car ghostCar;
	public GameScreen hud;

	/**
	 * Time-trial recording buffer of (x / 10, z / 10, angle / 100) triples; 1026 shorts hold
	 * exactly 342 samples, and recording stops once sampleIndex reaches the end.
	 */
	public static short samples[] = new short[1026];

	/* layout */
	public static byte[][] hudLayout = { { 0, 8, 46, 41 }, { 0, 49, 51, 44 },
			{ 0, 0, 19, 8 }, { 12, 0, 20, 8 }, { 32, 2, 16, 6 },
			{ 0, 95, 40, 40 }, { 40, 98, 11, 7 } };

	/* car parameters */
	public static float[][] carParams = { { 111, 1700, 500 }, { 100, 1500, 1500 },
			{ 110, 1000, 1500 }, { 95, 1500, 1500 } };

	public static byte[][] carStats = { { 3, 3, 8 }, { 5, 5, 6 }, { 6, 10, 7 },
			{ 8, 9, 4 } };

	/**
	 * Dial value at which each gear's needle sweep starts, indexed by gear - 1 in drawTachometer;
	 * every gear's sweep ends at 8000.
	 */
	public static int[] rpmBands = { 0, 3000, 4000, 4000, 5000, 5000 };

	/**
	 * Arcade starting time per track in milliseconds, indexed by GameScreen.selectedTrack;
	 * resetRace adds the same track's bonusTimes entry, so track 0 starts with 36000 + 13000 =
	 * 49000.
	 */
	public final static int[] startTimes = { 36000, 30000, 27000, 50000, 30000,
			45000, 36000, 36000 };
	/**
	 * Milliseconds added to timeLeft each time an arcade checkpoint is reached.
	 */
	public final static int[] bonusTimes = { 13000, 13000, 12000, 10000, 12000,
			12000, 11000, 13000 };

	/**
	 * Length of one transition in milliseconds; drawTransition maps the remaining time onto a
	 * 0..1024 progress value.
	 */
	private static final int TRANSITION_TIME = 500;
	/**
	 * transitionPhase is 0 for revealing and 1 for covering the screen; transitionStyle is 0 for
	 * the wipe and 1 for the slide; startTransition sets both.
	 */
	public static int transitionPhase, transitionStyle;
	/**
	 * Milliseconds left in the current transition; it keeps counting below zero once the
	 * transition is done.
	 */
	public static int transitionTimer;

	/**
	 * Sine of each whole degree from 0 to 90 scaled by 1024, 91 entries ending at 1024; sin folds
	 * every angle into this range and interpolates between neighbouring entries.
	 */
	public static final long[] sineTable = { 0, 17, 35, 53, 71, 89, 107, 124,
			142, 160, 177, 195, 212, 230, 247, 265, 282, 299, 316, 333, 350,
			366, 383, 400, 416, 432, 448, 464, 480, 496, 511, 527, 542, 557,
			572, 587, 601, 616, 630, 644, 658, 671, 685, 698, 711, 724, 736,
			748, 760, 772, 784, 795, 806, 817, 828, 838, 848, 858, 868, 877,
			886, 895, 904, 912, 920, 928, 935, 942, 949, 955, 962, 968, 973,
			979, 984, 989, 993, 997, 1001, 1005, 1008, 1011, 1014, 1016, 1018,
			1020, 1021, 1022, 1023, 1023, 1024 };

	/**
	 * Arctangent samples at ratio steps of 1/8, which is 128 in the 1024-scaled ratio arcTangent
	 * receives; shifting an entry right by 17 gives an angle in units of 6432 per turn, e.g. entry
	 * 8 (ratio 1) gives 804, an eighth of a turn.
	 */
	public static int[] angleTable = {0, 16690644, 32880479, 48153384, 62229728, 74973930, 86369256, 96479729, 105414357,
            113300430, 120266517, 126433105, 131908340, 136786835, 141150102, 145067754, 148598985, 151794041,
            154695594, 157339936, 159758012, 161976285, 164017462, 165901096, 167644085, 169261088, 170764865,
            172166566, 173475966, 174701664, 175851253, 176931453, 177948234, 178906916, 179812249, 180668491,
            181479465, 182248612, 182979042, 183673564, 184334730, 184964856, 185566051, 186140241, 186689186,
            187214497, 187717654, 188200015, 188662833, 189107261, 189534365, 189945129, 190340468, 190721226,
            191088191, 191442093, 191783613, 192113386, 192432003, 192740018, 193037948, 193326278, 193605462,
            193875925, 194138069, 194392269, 194638879, 194878233, 195110644, 195336410, 195555809, 195769107,
            195976553, 196178384, 196374824, 196566085, 196752369, 196933867, 197110760, 197283221, 197451414,
            197615494, 197775610, 197931905, 198084511, 198233559, 198379171, 198521464, 198660550, 198796535,
            198929523, 199059610, 199186891, 199311455, 199433388, 199552772, 199669686, 199784207, 199896405,
            200006352, 200114114, 200219756, 200323339, 200424923, 200524565, 200622320, 200718241, 200812379,
            200904784, 200995502, 201084580, 201172061, 201257988, 201342401, 201425341, 201506846, 201586952,
            201665695, 201743110, 201819229, 201894086, 201967711, 202040133, 202111384, 202181490, 202250478,
            202318377, 202385210, 202451003, 202515780, 202579564, 202642378, 202704243, 202765182, 202825215,
            202884361, 202942641, 203000072, 203056674, 203112465, 203167461, 203221679, 203275136, 203327848,
            203379830, 203431098, 203481665, 203531546, 203580755, 203629305, 203677210, 203724483, 203771135,
            203817178, 203862626, 203907488, 203951777, 203995504, 204038678, 204081310, 204123411, 204164990,
            204206058, 204246622, 204286693, 204326280, 204365390, 204404033, 204442218, 204479951, 204517241,
            204554097, 204590524, 204626532, 204662126, 204697315, 204732104, 204766501, 204800513, 204834145,
            204867404, 204900297, 204932829, 204965005, 204996833, 205028318, 205059464, 205090278, 205120765,
            205150929, 205180777, 205210313, 205239541, 205268468, 205297096, 205325431, 205353478, 205381241,
            205408723, 205435930, 205462865, 205489533, 205515937, 205542081, 205567969, 205593605, 205618993,
            205644135, 205669037, 205693700, 205718129, 205742326, 205766296, 205790041, 205813564, 205836869,
            205859958, 205882835, 205905502, 205927962, 205950219, 205972274, 205994131, 206015792, 206037260,
            206058537, 206079627, 206100530, 206121251, 206141791, 206162152, 206182338, 206202349, 206222189,
            206241860, 206261363, 206280702, 206299877, 206318891, 206337747, 206356445, 206374989, 206393379,
            206411618, 206429708, 206447651, 206465447, 206483100, 206500610, 206517980, 206535211, 206552305,
            206569264, 206586088, 206602781, 206619342, 206635774, 206652079, 206668257, 206684310, 206700240,
            206716048, 206731735, 206747304, 206762754, 206778088, 206793307, 206808411, 206823404, 206838285,
            206853055, 206867717, 206882271, 206896719, 206911061, 206925299, 206939434, 206953467, 206967399,
            206981231, 206994964, 207008600, 207022139, 207035583, 207048932, 207062188, 207075350, 207088421,
            207101402, 207114293, 207127094, 207139808, 207152435, 207164976, 207177432, 207189803, 207202090,
            207214295, 207226418, 207238460, 207250422, 207262305, 207274108, 207285834, 207297483, 207309056,
            207320553, 207331975, 207343323, 207354597, 207365799, 207376929, 207387987, 207398975, 207409893,
            207420742, 207431522, 207442234, 207452879, 207463457, 207473969, 207484416, 207494798, 207505115,
            207515369, 207525560, 207535688, 207545754, 207555759, 207565704, 207575588, 207585412, 207595177,
            207604884, 207614532, 207624123, 207633657, 207643134, 207652556, 207661921, 207671232, 207680488,
            207689690, 207698838, 207707934, 207716976, 207725966, 207734905, 207743792, 207752628, 207761414,
            207770150, 207778836, 207787473, 207796061, 207804601, 207813092, 207821537, 207829934, 207838284,
            207846588, 207854846, 207863059, 207871226, 207879348, 207887426, 207895460, 207903450, 207911396,
            207919300, 207927161, 207934979, 207942756, 207950491, 207958184, 207965836, 207973448, 207981019,
            207988551, 207996042, 208003495, 208010908, 208018282, 208025618, 208032915, 208040175, 208047397,
            208054582, 208061730, 208068841, 208075916, 208082954, 208089957, 208096923, 208103855, 208110751,
            208117613, 208124440, 208131233, 208137992, 208144717, 208151408, 208158067, 208164692, 208171284,
            208177844, 208184372, 208190867, 208197331, 208203763, 208210163, 208216533, 208222872, 208229180,
            208235457, 208241704, 208247922, 208254109, 208260267, 208266395, 208272495, 208278565, 208284606,
            208290619, 208296604, 208302561, 208308489, 208314390, 208320263, 208326109, 208331928, 208337719,
            208343484, 208349222, 208354934, 208360620, 208366279, 208371913, 208377521, 208383103, 208388660,
            208394192, 208399699, 208405181, 208410638, 208416071, 208421479, 208426863, 208432223, 208437559,
            208442872, 208448161, 208453427, 208458669, 208463888, 208469085, 208474258, 208479409, 208484538,
            208489644, 208494728, 208499789, 208504829, 208509848, 208514844, 208519819, 208524773, 208529705,
            208534617, 208539507, 208544377, 208549226, 208554055, 208558863, 208563651, 208568418, 208573166,
            208577894, 208582602, 208587290, 208591959, 208596608, 208601238, 208605849, 208610441, 208615014,
            208619568, 208624103, 208628620, 208633118, 208637598, 208642060, 208646504, 208650929, 208655337,
            208659727, 208664099, 208668454, 208672791, 208677111, 208681413, 208685699, 208689967, 208694218,
            208698452, 208702670, 208706871, 208711055, 208715223, 208719375, 208723510, 208727629, 208731732,
            208735819, 208739890, 208743946, 208747985, 208752009, 208756018, 208760011, 208763988, 208767951,
            208771898, 208775830, 208779747, 208783649, 208787537, 208791409, 208795267, 208799111, 208802940,
            208806754, 208810554, 208814340, 208818112, 208821869, 208825613, 208829342, 208833058, 208836760,
            208840448, 208844123, 208847784, 208851432, 208855066, 208858687, 208862294, 208865889, 208869470,
            208873038, 208876593, 208880136, 208883665, 208887182, 208890686, 208894178, 208897657, 208901123,
            208904577, 208908019, 208911448, 208914865, 208918270, 208921663, 208925044, 208928413, 208931770,
            208935115, 208938448, 208941770, 208945080, 208948378, 208951665, 208954940, 208958204, 208961457,
            208964698, 208967928, 208971147, 208974355, 208977552, 208980738, 208983913, 208987077, 208990230,
            208993372, 208996504, 208999624, 209002735, 209005835, 209008924, 209012003, 209015071, 209018129,
            209021177, 209024214, 209027242, 209030259, 209033266, 209036263, 209039250, 209042227, 209045194,
            209048152, 209051099, 209054037, 209056965, 209059884, 209062793, 209065692, 209068582, 209071462,
            209074333, 209077195, 209080047, 209082890, 209085724, 209088549, 209091364, 209094171, 209096968,
            209099756, 209102536, 209105306, 209108068, 209110821, 209113564, 209116300, 209119026, 209121744,
            209124453, 209127154, 209129846, 209132529, 209135204, 209137871, 209140529, 209143179, 209145821,
            209148454, 209151079, 209153696, 209156305, 209158906, 209161498, 209164083, 209166660, 209169228,
            209171789, 209174342, 209176887, 209179424, 209181953, 209184475, 209186988, 209189495, 209191993,
            209194484, 209196968, 209199443, 209201912, 209204373, 209206826, 209209272, 209211711, 209214142,
            209216566, 209218983, 209221393, 209223795, 209226190, 209228578, 209230959, 209233333, 209235700,
            209238059, 209240412, 209242758, 209245097, 209247429, 209249754, 209252073, 209254384, 209256689,
            209258987, 209261279, 209263563, 209265841, 209268113, 209270378, 209272636, 209274888, 209277133,
            209279371, 209281604, 209283830, 209286049, 209288262, 209290469, 209292669, 209294864, 209297051,
            209299233, 209301409, 209303578, 209305741, 209307898, 209310049, 209312194, 209314332, 209316465,
            209318592, 209320713, 209322828, 209324936, 209327039, 209329137, 209331228, 209333313, 209335393,
            209337467, 209339535, 209341597, 209343654, 209345705, 209347751, 209349790, 209351824, 209353853,
            209355876, 209357893, 209359905, 209361912, 209363913, 209365908, 209367898, 209369883, 209371862,
            209373836, 209375804, 209377768, 209379726, 209381678, 209383626, 209385568, 209387505, 209389437,
            209391363, 209393285, 209395201, 209397112, 209399018, 209400919, 209402815, 209404706, 209406592,
            209408473, 209410349, 209412220, 209414086, 209415948, 209417804, 209419655, 209421502, 209423344,
            209425181, 209427013, 209428840, 209430663, 209432481, 209434294, 209436102, 209437906, 209439705,
            209441500, 209443290, 209445075, 209446855, 209448631, 209450403, 209452170, 209453932, 209455690,
            209457444, 209459193, 209460937, 209462677, 209464413, 209466144, 209467871, 209469593, 209471311,
            209473025, 209474735, 209476440, 209478141, 209479837, 209481529, 209483218, 209484901, 209486581,
            209488257, 209489928, 209491595, 209493258, 209494917, 209496571, 209498222, 209499869, 209501511,
            209503150, 209504784, 209506414, 209508041, 209509663, 209511281, 209512896, 209514506, 209516113,
            209517715, 209519314, 209520909, 209522500, 209524087, 209525670, 209527249, 209528825, 209530396,
            209531964, 209533528, 209535089, 209536645, 209538198, 209539747, 209541293, 209542835, 209544373,
            209545907, 209547438, 209548965, 209550488, 209552008, 209553524, 209555037, 209556546, 209558051,
            209559553, 209561051, 209562546, 209564037, 209565525, 209567010, 209568490, 209569968, 209571441,
            209572912, 209574379, 209575842, 209577303, 209578759, 209580213, 209581663, 209583109, 209584552,
            209585992, 209587429, 209588862, 209590292, 209591719, 209593142, 209594562, 209595979, 209597393,
            209598803, 209600210, 209601614, 209603015, 209604413, 209605807, 209607198, 209608586, 209609971,
            209611353, 209612731, 209614107, 209615479, 209616848, 209618215, 209619578, 209620938, 209622295,
            209623649, 209624999, 209626347, 209627692, 209629034, 209630373, 209631709, 209633042, 209634372,
            209635699, 209637023, 209638344, 209639662, 209640977, 209642289, 209643599, 209644905, 209646209,
            209647510, 209648808, 209650103, 209651395, 209652685, 209653971, 209655255, 209656536, 209657814,
            209659090, 209660362, 209661632, 209662899, 209664164, 209665426, 209666684, 209667941, 209669194,
            209670445, 209671693, 209672938, 209674181, 209675421, 209676658, 209677893, 209679125, 209680355,
            209681581, 209682806, 209684027, 209685246, 209686463, 209687676, 209688888, 209690096, 209691302,
            209692506, 209693707, 209694906, 209696101, 209697295, 209698486, 209699674, 209700860, 209702044,
            209703224, 209704403, 209705579, 209706752, 209707924, 209709092, 209710258, 209711422, 209712584,
            209713743, 209714899, 209716053, 209717205, 209718354, 209719501, 209720646, 209721788, 209722928,
            209724066, 209725201, 209726334, 209727465, 209728593, 209729719, 209730843, 209731964, 209733083,
            209734200, 209735314, 209736427, 209737537, 209738644, 209739750, 209740853, 209741954, 209743053,
            209744150, 209745244, 209746336, 209747426, 209748514, 209749599, 209750683, 209751764, 209752843,
            209753920};

	/**
	 * Fixed-point sine that takes quanta and returns -1024..1024. After floorMod the angle is
	 * folded into the first quadrant with a sign: (90°,180°] mirrors to 180° - a, (180°,270°]
	 * subtracts 180° and negates, and above 270° mirrors to 360° - a and negates. The whole degree
	 * picks the table entry and the low 10 bits interpolate toward the next, e.g. 30.5° = 31232
	 * gives 511 + ((527 - 511) * 512 >> 10) = 519.
	 */
	public final static long sin(final int p_angle) {
		int i = p_angle;
		int j = 1;
		{
			i = floorMod(i, 360 * QUANTUM);

			if (i > 90 * QUANTUM && i <= 180 * QUANTUM) {
				i = 180 * QUANTUM - i;
				j = 1;
			} else if (i > 180 * QUANTUM && i <= 270 * QUANTUM) {
				i -= 180 * QUANTUM;
				j = -1;
			} else if (i > 270 * QUANTUM && i <= 360 * QUANTUM) {

				i = (360 * QUANTUM) - i;

				j = -1;
			}

			// The index is 0..90 after folding; at exactly 90° the fraction is zero, so the
			// neighbour index that floorMod wraps to 0 does not change the result.
			final int index = i >> QUANTUM_SHIFT;
			final int tindex = floorMod((index + 1), sineTable.length);
			return j
					* (sineTable[index] + ((sineTable[tindex] - sineTable[index])
							* (i - (index << QUANTUM_SHIFT)) >> QUANTUM_SHIFT));

		}
	}

	/**
	 * Shifts by a quarter turn so one table serves both functions; cos(0) = sin(92160) = 1024.
	 */
	public final static long cos(final int angle) {
		return sin(angle + 90 * QUANTUM);
	}

	/**
	 * Valor absoluto de un entero.
	 */
	public final static int absInt(final int v) {
		return v > 0 ? v : -v;
	}

	/**
	 * Valor absoluto de un entero largo.
	 */
	private final static long absLong(final long v) {
		return v > 0 ? v : -v;
	}

	/** Obtiene el valor absoluto de un float. */
	public final static float absFloat(final float v) {
		return v > 0 ? v : -v;
	}

	/** Obtiene el signo de un float (1, 0 o -1). */
	public final static float signum(final float v) {
		return v > 0 ? 1 : v < 0 ? -1 : 0;
	}

	/** Moves v towards w by the given step, snapping to w when closer than it. */
	public final static int approach(final int v, final int w, final int error) {
		// With a step of 5, approach(12, 0, 5) returns 7 and approach(3, 0, 5) snaps to 0; a step
		// of 0 never snaps and returns v unchanged, because no difference is below zero.
		if (absInt(v - w) < error) {
			return w;
		}
		if (v > w) {
			return v - error;
		} else {
			return v + error;
		}
	}

	/**
	 * Float counterpart of approach with the same snapping rule, e.g. approachFloat(1.0f, 2.0f,
	 * 0.25f) gives 1.25f.
	 */
	public final static float approachFloat(final float v, final float w,
			final float error) {
		if (Math.abs(w - v) < error) {
			return w;
		}
		if (v > w) {
			return v - error;
		} else {
			return v + error;
		}
	}

	/**
	 * The result takes the sign of the divisor, so for a positive p_y it lies in 0..p_y - 1:
	 * floorMod(-5, 360) is 355, whereas -5 % 360 is -5. A zero divisor throws ArithmeticException.
	 */
	public final static int floorMod(int i, final int p_y) {
		i = i % p_y >= 0 ? i % p_y : i % p_y + p_y;
		return i;
	}

	/** Arc tangent by table lookup with linear interpolation. */
	private final static int arcTangent(final int index) {
		// Input is |x| / |y| scaled by 1024. The high bits (index >> 7) pick a table step of 1/8
		// and the low 7 bits interpolate toward the next entry, while ratios past the table use
		// the last entry. The input's sign is applied and the result shifted down by 17, e.g.
		// index 1024 (ratio 1) gives angleTable[8] >> 17 = 804.
		int i = index;
		int l = 0;
		final int j = i >> 7;
		if (absInt(j) < angleTable.length - 1) {
			final int k = absInt(i - (j << 7));
			l = angleTable[absInt(j)]
					+ (angleTable[absInt(j + 1)] - angleTable[absInt(j)]) * k
					/ 128;
		} else {
			l = angleTable[angleTable.length - 1];
		}
		if (i < 0) {
			l = -l;
		}
		return l >> 17;
	}

	/** Conversion */
	public final static int toInternal(final int p_value) {
		// Converts the 6432-per-turn unit of angleOf into quanta, widening to long so 368640 *
		// value cannot overflow; 1608, a quarter turn, becomes 92160, i.e. 90 degrees.
		return (int) ((long)360 * (long)QUANTUM * p_value / 6432);
	}

	/**
	 * Inverse of toInternal, truncating toward zero: 92160 quanta gives back 1608.
	 */
	public final static int fromInternal(final int p_value) {
		return (int) ((long)6432 * p_value / ((long)360 * (long)QUANTUM));
	}

	/**
	 * Angle between the horizontal axis and a point
	 * 
	 */
	public final static int angleOf(final long x, final long y) {

		// Returns an angle in units of 6432 per turn measured from the positive y axis toward
		// positive x: (0, 1) gives 0, (1, 0) gives 1608 and (0, -1) gives 3216. arcTangent gives
		// the angle of |x| / |y| away from the y axis, and the sign quadrant then picks 3216 - l,
		// 3216 + l or -l. Results therefore run from about -1608 to 4824 rather than one
		// normalised range.
		int l = 0;
		if (y == 0) // y=0 special case
		{
			// Points on the x axis skip the division by y and get exactly a quarter or three
			// quarters of a turn.
			if (x >= 0) {
				l = 1608;

			} else {
				l = 4824;
			}
		} else {
			// x is scaled by 1024 before dividing so the ratio keeps 10 fractional bits; (3, 3)
			// gives 1024, the 45-degree point.
			l = arcTangent((int) ( absLong(x << QUANTUM_SHIFT) /  absLong(y)));
			if (y < 0 && x >= 0) {
				l = 3216 - l;
			} else if (y < 0 && x < 0) {
				l = 3216 + l;
			} else if (y >= 0 && x < 0) {
				l = -l;
			}
		}

		return l;
	}

	/**
	 * Returns the shorter unsigned gap between two quantum angles, in 0..184320: 350° and 10° are
	 * 340° apart, which is reflected to 20°.
	 */
	public final static int angleDifference(int p_v, int p_x) {

		p_v = floorMod(p_v, 360 * QUANTUM);
		p_x = floorMod(p_x, 360 * QUANTUM);

		int i = p_v - p_x;
		i = absInt(i);

		if (i > 180 * QUANTUM) {
			i = absInt(360 * QUANTUM) - i; // just the opposite
		}

		return i;

	}

	/**
	 * Linear blend with the amount in 1024ths: k = 0 gives i, 1024 gives j, and values outside
	 * 0..1024 extrapolate. Integer division truncates toward zero, e.g. lerp(3000, 0, 256) = 3000
	 * - 750 = 2250.
	 */
	public final static int lerp(final int i, final int j, final int k) {
		return i + ((j - i) * k) / 1024;
	}

	// ------------------------------------------------------------------------
	/**
	 * Calcula un cambio angular para realizar una giro. Se calcula girando por
	 * el ángulo más corto.
	 * 
	 * @param v1
	 *            ángulo inicial (en cuantos).
	 * @param v2
	 *            ángulo final (en cuantos).
	 * @param amount
	 *            valor de interpolación.
	 * @return nuevo ángulo resultado del cambio (en cuantos).
	 */

	public final static int lerpAngle(final int v1, final int v2,
			final int amount) {
		// Both angles are normalised first so their difference lies within one turn. When the
		// difference exceeds half a turn, the end angle is moved by a full turn so the blend goes
		// the short way, e.g. from 350° to 10° the end becomes 370° and amount 512 gives 360°. The
		// result is not normalised and may fall outside 0..368639.
		final int tempv1 = floorMod(v1, 360 * QUANTUM);
		final int tempv2 = floorMod(v2, 360 * QUANTUM);

		final int dif = tempv2 - tempv1;
		int av1, av2;

		if (dif >= 0) {
			if (dif < 180 * QUANTUM) {
				av1 = tempv1;
				av2 = tempv2;
			} else {
				av1 = tempv1;
				av2 = tempv2 - 360 * QUANTUM; // placement in another quadrant
			}
		} else if (dif >= -180 * QUANTUM) {
			av1 = tempv1;
			av2 = tempv2;
		} else {
			av1 = tempv1;
			av2 = tempv2 + 360 * QUANTUM; // placement in another quadrant
		}

		return lerp(av1, av2, amount);

	}

	// ------------------------------------------------------------------------
	public final static int interpolatePosition(final int x1, final int y1,
			final int x2, final int y2, final int amount,
			final int finishCount) {

		// Works in two stages. The first stage takes one axis, blends it by finishCount and
		// offsets the other axis by the same displacement. Which axis comes first depends on
		// whether amount has reached finishCount. The second stage blends the two values by
		// amount; both stages use lerp's 1024 scale.
		int finalx, finaly;

		if (amount >= finishCount) {
			finaly = lerp(y1, y2, finishCount);
			finalx = x1 + (finaly - y1);
		} else {
			finalx = lerp(x1, x2, finishCount);
			finaly = y2 + (finalx - x2);
		}

		finalx = lerp(finalx, finaly, amount);

		return finalx;
	}

	/**
	 * Outputs of segmentIntersect, written only when it returns true; read them right after the
	 * call, before another test overwrites them.
	 */
	public static int hitX, hitY;

	/**
	 * Tests segment p1-p2 against p3-p4 using t along the first and u along the second in 12-bit
	 * fixed point, where 4096 is the far end; both must lie in 0..4096. Example: (0,0)-(10,0)
	 * against (5,-5)-(5,5) gives denominator 100, t = u = (50 << 12) / 100 = 2048, and a hit at
	 * (5, 0). Parallel segments, overlapping ones included, count as no hit.
	 */
	public final static boolean segmentIntersect(final long p1x,
			final long p1y, final long p2x, final long p2y, final long p3x,
			final long p3y, final long p4x, final long p4y) {
		boolean intersection = false;
		long t = 0;

		final long a1 = p2x - p1x;
		final long b1 = p2y - p1y;
		final long a2 = p4x - p3x;
		final long b2 = p4y - p3y;
		// Cross product of the two direction vectors; zero means the lines are parallel.
		final long denominator1 = (b2) * (p2x - p1x) + (-a2) * (p2y - p1y);
		if (denominator1 == 0) {
			if (((p1x - p3x) * (b2) + (p1y - p3y) * (-a2)) == 0) {
				System.out.println("WARNING!! COINCIDENT SEGMENTS"); // one
																			// segment
																			// inside
																			// other
			}
			intersection = false;
			t = -1;
		} else {
			try
			{
				t = (((b2) * (p3x - p1x) + (-a2) * (p3y - p1y)) << 12) / denominator1;
				// This denominator equals -denominator1, so both divisions rely on the zero check
				// above.
				final long u = (((b1) * (p1x - p3x) + (-a1) * (p1y - p3y)) << 12)
						/ ((b1) * (p4x - p3x) + (-a1) * (p4y - p3y));
				intersection = t >= 0 && t <= 4096 && u >= 0 && u <= 4096;
			}catch (java.lang.ArithmeticException e)
			{
				t = 0;
				intersection = false;
			}
		}

		if (intersection) {
			// The hit point is p1 plus t/4096 of the first segment's direction, summed in fixed
			// point before shifting back down.
			hitX = (int) ((p1x << 12) + a1 * t >> 12);
			hitY = (int) ((p1y << 12) + b1 * t >> 12);
		}
		return intersection;
	}

	/**
	 * Expanded form of (p2x - p1x)² + (p2y - p1y)² with no square root, so compare it against a
	 * squared radius.
	 */
	public final static long distanceSquared(final long p1x, final long p1y,
			final long p2x, final long p2y) {
		return p2x * p2x + p1x * p1x - 2 * (p1x * p2x) + p2y * p2y + p1y * p1y
				- 2 * (p2y * p1y);
	}

	public final static int min(final int v1, final int v2) {
		if (v1 < v2) {
			return v1;
		} else {
			return v2;
		}
	}

	/** Obtiene un short a partir de un array de bytes. */
	public final static short readShort(final byte[] array, final int index) {
		// Big-endian: the byte at index is the high byte. Masking with 0xff stops sign extension
		// of negative bytes, e.g. {0x01, 0xF0} gives 496.
		return (short) ((array[index] & 0xff) << 8 | array[index + 1] & 0xff);
	}

	/** Obtiene un entero a partir de un array de bytes. */
	public final static int readInt(final byte[] array, final int index) {
		// Big-endian 32-bit read of four bytes starting at index; index + 3 must lie within the
		// array.
		return (array[index] & 0xff) << 24 | (array[index + 1] & 0xff) << 16
				| (array[index + 2] & 0xff) << 8 | array[index + 3] & 0xff;
	}

	private static Random rnd = new Random();

	public final static int randomUpTo(final int max) {
		// Negative draws are negated before the remainder by max + 1 is taken, giving 0..max for
		// max of zero or more; a max of -1 divides by zero and throws ArithmeticException.
		int ra = rnd.nextInt();
		if (ra < 0) {
			ra = -1 * ra;
		}

		return ra % (max + 1);
	}

	/**
	 * Raised bevel: style 1 puts the lighter edge at top and left.
	 */
	public static void drawBevel(final Graphics g, final int x, final int y,
			final int w, final int h, final int color, final int p_borderWidth) {
		drawBevelStyled(g, x, y, w, h, color, p_borderWidth, 1);
	}

	/**
	 * Fills the rectangle, then paints edges p_borderWidth wide: top and left in color1, then
	 * bottom and right in color2, which overwrite the two shared corners. Style 0 makes top-left
	 * 100 darker per channel and bottom-right 100 lighter, a sunken look; any other style swaps
	 * them.
	 */
	public static void drawBevelStyled(final Graphics g, final int x,
			final int y, final int w, final int h, final int finalColor,
			final int p_borderWidth, final int borderStyle) {
		g.setColor(finalColor);
		g.fillRect(x, y, w, h);
		final int color1 = borderStyle == 0 ? shadeColor(finalColor, -100)
				: shadeColor(finalColor, 100);
		final int color2 = borderStyle == 0 ? shadeColor(finalColor, 100)
				: shadeColor(finalColor, -100);
		g.setColor(color1);
		g.fillRect(x, y, p_borderWidth, h);
		g.fillRect(x, y, w, p_borderWidth);
		g.setColor(color2);
		g.fillRect(x, y + (h - p_borderWidth), w, p_borderWidth);
		g.fillRect(x + (w - p_borderWidth), y, p_borderWidth, h);
	}

	/**
	 * Adds depth to each of red, green and blue, clamps each to 0..255 and forces alpha to 0xff,
	 * e.g. 0x2C6A0A with depth 100 gives red 144, green 206, blue 110.
	 */
	public static int shadeColor(final int color, final int depth) {
		int b = (color & 0xff) + depth;
		int g = ((color & 0xff00) >> 8) + depth;
		int r = ((color & 0xff0000) >> 16) + depth;
		if (b > 255) {
			b = 255;
		}
		if (b < 0) {
			b = 0;
		}
		if (g > 255) {
			g = 255;
		}
		if (g < 0) {
			g = 0;
		}
		if (r > 255) {
			r = 255;
		}
		if (r < 0) {
			r = 0;
		}
		return 0xff000000 | (r & 0xff) << 16 | (g & 0xff) << 8 | b & 0xff;
	}

	/**
	 * Draws one cell of a sprite atlas: bcoords is {source x, source y, width, height}, like the
	 * rows of hudLayout. The clip is narrowed to the cell at (x, y), and the whole image is drawn
	 * offset so the cell lands there; anchor 20 is TOP | LEFT. The caller's clip is then restored.
	 * Because clipRect intersects, nothing shows outside the caller's clip, so callers reset it to
	 * the full screen where an earlier draw may have narrowed it.
	 */
	public static void drawSprite(final Graphics graphics,
			final Image image, final byte[] bcoords, final int x, final int y) {
		final int i = graphics.getClipX();
		final int j = graphics.getClipY();
		final int k = graphics.getClipWidth();
		final int l = graphics.getClipHeight();
		graphics.clipRect(x, y, bcoords[2], bcoords[3]);
		graphics.drawImage(image, x - bcoords[0], y - bcoords[1], 20);
		graphics.setClip(i, j, k, l);
	}

	/**
	 * Builds mm:ss:hh from milliseconds by flag bits: 4 for minutes, 2 for seconds and 1 for
	 * hundredths, each two digits with a leading zero. 83450 ms with flags 7 gives "01:23:45";
	 * with flags 3 the leading colon is dropped, giving "23:45". Minutes are not wrapped at 60.
	 * With no flag set there is no first character, and charAt(0) throws
	 * StringIndexOutOfBoundsException.
	 */
	public static String formatTime(final long time, final int flags) {
		String timeString = new String();
		if ((flags & 4) == 4) {
			final long minutes = time / 60000;
			timeString += ((minutes < 10) ? "0" : "") + minutes;
		}
		if ((flags & 2) == 2) {
			final long seconds = (time % 60000) / 1000;
			timeString += ((seconds < 10) ? ":0" : ":") + seconds;
		}
		if ((flags & 1) == 1) {
			final long hsec = (time % 1000) / 10;
			timeString += ((hsec < 10) ? ":0" : ":") + hsec;
		}
		if (timeString.charAt(0) == ':') {
			timeString = timeString.substring(1);
		}
		return timeString;
	}

	/*
	 * Adjusts BMP data in memory: adds brightness to the palette entries and
	 * subtracts desaturation from the remaining bytes up to offset 1078.
	 */
	public static void adjustPalette(final byte[] imageData,
			final int paletteLength, final int desaturation, final int brightness) {
		// The palette follows the 54-byte BMP headers with four bytes per entry; the fourth byte
		// of each entry is forced to 0 and the other three get brightness added, clamped at 255.
		for (int j = 54; j < 54 + paletteLength * 4; j++) {
			int value = (imageData[j] & 0xff) + brightness;

			if ((j - 54) % 4 == 3) {
				value = 0;
			}

			if (value > 255) {
				value = 255;
			}
			imageData[j] = (byte) (value & 0xFF);
		}

		// Bytes from the end of the used palette up to 1078, the end of a 256-entry palette (54 +
		// 256 * 4), lose desaturation, clamped at 0; with paletteLength 256 this loop does
		// nothing.
		for (int k = 54 + paletteLength * 4; k < 1078; k++) {
			int i = (imageData[k] & 0xff) - desaturation;
			if (i < 0) {
				i = 0;
			}
			imageData[k] = (byte) i;
		}
	}

	public static void tileImage(final Graphics graphics,
			final Image image, final int x, final int y, final int w, final int h,
			final int scrollX, final int scrollY) {
		// Zero width or height returns before the clip is touched.
		if (h == 0 || w == 0) {
			return;
		}
		// Scroll offsets are reduced to within one image size. A non-zero offset starts tiling one
		// tile earlier so the left and top edges are covered, e.g. width 32 and scrollX 10 draw at
		// x - 22, x + 10, x + 42 and so on up to x + w.
		final int i = floorMod(scrollX, image.getWidth());
		final int j = floorMod(scrollY, image.getHeight());
		final int k = i != 0 ? i - image.getWidth() : 0;
		final int l = j != 0 ? j - image.getHeight() : 0;
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		// Intersects with the caller's clip, which is restored at the end.
		graphics.clipRect(x, y, w, h);
		int posX;
		// posX is computed in the loop test: the first step uses the negative start offset, and
		// each later step adds a full image width.
		for (int i1 = k, i2 = x; (posX = i2 + i1) < x + w; i2 = posX, i1 = image.getWidth()) {
			int posY;
			for (int j1 = l, j2 = y; (posY = j2 + j1) < y + h; j2 = posY, j1 = image.getHeight()) {
				graphics.drawImage(image, posX, posY, 20);
			}

		}

		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	/**
	 * Two one-pixel frames, black outside and white inside, then the background tiled without
	 * scrolling in the area inset 2 pixels on each side.
	 */
	public static void drawFramedImage(final Graphics g, final Image bg,
			final int x, final int y, final int w, final int h) {
		g.setColor(0);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0xFFFFFF);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
		tileImage(g, bg, x + 2, y + 2, w - 4, h - 4, 0, 0);

	}

	/**
	 * Same frame and tiled fill as drawFramedImage, plus p_text centred in the panel and raised by
	 * one pixel.
	 */
	public static void drawLabelPanel(final Graphics g, final Image bg,
			final String p_text, final BitmapFont font, final int x, final int y,
			final int w, final int h) {
		g.setColor(0);
		g.drawRect(x, y, w - 1, h - 1);
		g.setColor(0xFFFFFF);
		g.drawRect(x + 1, y + 1, w - 3, h - 3);
		tileImage(g, bg, x + 2, y + 2, w - 4, h - 4, 0, 0);
		font.drawText(g, p_text, (x + w / 2), (y + h / 2 - 1),
				Graphics.HCENTER | Graphics.VCENTER);
	}

	// ------------------------------------------------------------------------
	public static void swapBytes(final byte[] array, final int index1,
			final int index2) {
		final byte temp = array[index1];
		array[index1] = array[index2];
		array[index2] = temp;
	}

	/**
	 * Skips the player entirely when GameMIDlet.soundOn is false.
	 */
	public static void playSound(final int eventType) {
		if (GameMIDlet.soundOn) {
			SoundPlayer.getInstance().playSound(eventType);
		}
	}

	public static void initLayout(final Canvas p_canvas) {
		// Runs once, and Renderer3D is initialised with the same dimensions the HUD columns are
		// scaled from.
		if (!sizeInitialized) {
			MainCanvas.screenWidth = p_canvas.getWidth();
			MainCanvas.screenHeight = p_canvas.getHeight();
			Renderer3D.initialize(MainCanvas.screenWidth, MainCanvas.screenHeight);

			// Columns scale from a 176-pixel reference width. On a 240-pixel screen, iconOffsetX =
			// 25*240/176 = 34, valueStartX = 34 + 30*240/176 = 74, valueEndX = 74 + 50*240/176 =
			// 142 and tableWidth = 184.
			GameScreen.iconOffsetX = 25 * MainCanvas.screenWidth / 176;
			GameScreen.valueStartX = GameScreen.iconOffsetX + 30
					* MainCanvas.screenWidth / 176;
			GameScreen.valueEndX = GameScreen.valueStartX + 50
					* MainCanvas.screenWidth / 176;
			GameScreen.tableWidth = GameScreen.valueEndX + 42;

			sizeInitialized = true;
		}

	}

	/**
	 * Replaces every occurrence of textToRemove, scanning left to right without overlapping
	 * matches, e.g. ("a%b%", "%", "X") gives "aXbX". An empty original or an empty textToRemove
	 * returns original unchanged.
	 */
	public static String replaceText(final String original,
			final String textToRemove, final String textToAdd) {
		if (original.length() == 0) {
			return original;
		}
		final int i = textToRemove.length();
		if (i == 0) {
			return original;
		}
		String str = original;
		final StringBuffer sbf = new StringBuffer();
		int idx;
		while ((idx = str.indexOf(textToRemove)) != -1) {
			if (idx != 0) {
				// j works out to idx, so the text before the match is copied, followed by the
				// replacement.
				final int j = (idx - i) + textToRemove.length();
				sbf.append(str.substring(0, j) + textToAdd);
			} else {
				sbf.append(textToAdd);
			}
			str = str.substring(idx + i);
		}
		sbf.append(str);
		return sbf.toString();
	}

	/* XTEA key (placeholder values) */
	public static int cipherKey[] = { 0x00000000, 0x00000000, 0x00000000,
			0x00000000 };

	/**
	 * Pads the data with zero bytes up to a multiple of 8 and enciphers each 8-byte block on its
	 * own with xteaBlock, e.g. 12 input bytes give 2 blocks and 16 output bytes. Empty input gives
	 * an empty result.
	 */
	private static byte[] encryptBlocks(final byte[] data) {
		final int blocks = (data.length / 8) + ((data.length % 8 > 0) ? 1 : 0);
		final byte[] bytes = new byte[blocks * 8];
		final byte[] output = new byte[bytes.length];
		System.arraycopy(data, 0, bytes, 0, data.length);
		for (int i = 0; i < blocks; i++) {
			final byte[] mBlock = xteaBlock(bytes, i * 8, false);
			System.arraycopy(mBlock, 0, output, i * 8, 8);
		}
		return output;
	}

	/**
	 * Enciphers or deciphers one 8-byte block at offset with 32 rounds keyed by cipherKey, reading
	 * and writing both words little-endian. The top byte needs no mask because shifting it left by
	 * 24 drops the sign-extended bits. In Java + binds tighter than ^, so each round XORs the
	 * mixed word with sum plus a key word. Decryption starts sum at 0xC6EF3720, the value
	 * encryption reaches after 32 subtractions of 0x61C88647, and undoes the rounds in reverse.
	 */
	private static byte[] xteaBlock(final byte[] input, int offset,
			final boolean decrypt) {
		int v0 = (input[offset++] & 0xFF) | (input[offset++] & 0xFF) << 8
				| (input[offset++] & 0xFF) << 16 | input[offset++] << 24;
		int v1 = (input[offset++] & 0xFF) | (input[offset++] & 0xFF) << 8
				| (input[offset++] & 0xFF) << 16 | input[offset] << 24;
		int cycles = 0x20;
		if (!decrypt) {
			int sum = 0x00000000;
			while (cycles-- > 0) {
				v0 += ((v1 << 4 ^ v1 >> 5) + v1) ^ sum + cipherKey[sum & 3];
				sum -= 0x61C88647;
				v1 += ((v0 << 4 ^ v0 >> 5) + v0)
						^ sum + cipherKey[sum >> 11 & 3];
			}
		} else {
			int sum = 0xC6EF3720;
			while (cycles-- > 0) {
				v1 -= ((v0 << 4 ^ v0 >> 5) + v0) ^ sum + cipherKey[sum >> 11 & 3];
				sum += 0x61C88647;
				v0 -= ((v1 << 4 ^ v1 >> 5) + v1) ^ sum + cipherKey[sum & 3];
			}
		}
		final byte[] output = new byte[8];
		output[0] = (byte) v0;
		output[1] = (byte) (v0 >>> 8);
		output[2] = (byte) (v0 >>> 16);
		output[3] = (byte) (v0 >>> 24);
		output[4] = (byte) v1;
		output[5] = (byte) (v1 >>> 8);
		output[6] = (byte) (v1 >>> 16);
		output[7] = (byte) (v1 >>> 24);
		return output;
	}

	/**
	 * Two hex digits per byte, zero-padded and upper-cased, e.g. {0x0A, 0xFF} gives "0AFF"; with
	 * useSpaces each pair is followed by a space, including the last.
	 */
	private static String toHexString(final byte[] data,
			final boolean useSpaces) {
		final StringBuffer sb = new StringBuffer(2 * data.length);
		for (int i = 0; i < data.length; i++) {
			final int intValue = data[i] & 0x00FF;
			if (intValue < 0x10) {
				sb.append('0');
			}
			sb.append(Integer.toHexString(intValue));
			if (useSpaces) {
				sb.append(' ');
			}
		}
		return sb.toString().toUpperCase();
	}

	public static void requestPurchase() throws ConnectionNotFoundException {
		try {
			// Packs a request with DataOutputStream, which writes big-endian. It holds a short
			// parsed from the first three characters of RequestTask.zedId, the bytes hex-decoded
			// from the rest, the bytes 2 and 1, and the int 1001. The result is enciphered,
			// hex-encoded and appended to RequestTask.appName as the dat value for
			// platformRequest.
			final int appId = Integer.parseInt(RequestTask.zedId.substring(
					0, 3));
			final byte[] productBytes = hexToBytes(RequestTask.zedId
					.substring(3));
			final ByteArrayOutputStream bos = new ByteArrayOutputStream();
			final DataOutputStream dos = new DataOutputStream(bos);
			dos.writeShort(appId);
			dos.write(productBytes);
			dos.write(2); 
			dos.write(1);
			dos.writeInt(1001); 
			final byte[] data = bos.toByteArray();
			final byte[] encryptedData = encryptBlocks(data);
			final String hexData = toHexString(encryptedData, false);
			// ConnectionNotFoundException is an IOException, so a failure here is caught below and
			// the two state changes after it are skipped; a non-numeric prefix raises
			// NumberFormatException, which is not caught.
			GameMIDlet.instance.platformRequest(RequestTask.appName + "?dat="
					+ hexData);
			GameMIDlet.state = 0;
			MainCanvas.running = false;
		} catch (IOException e) {
		}

	}

	/**
	 * Two hex characters per byte: "0aff" gives {0x0A, (byte) 0xFF}. A trailing odd character is
	 * ignored, and non-hex text throws NumberFormatException.
	 */
	private static byte[] hexToBytes(final String data) {
		final byte[] output = new byte[data.length() / 2];
		for (int i = 0; i < output.length; i++) {
			final int p = i * 2;
			final String hexByte = data.substring(p, p + 2);
			output[i] = (byte) Integer.parseInt(hexByte, 16);
		}
		return output;
	}

	public static String mbacFileName(final String fileName) {
		return fileName + ".mbac";
	}

	public static String bmpFileName(final String fileName) {
		return fileName + ".bmp";
	}

	public RaceGame() {
		// Set before the HUD is built; 7 is also the value updateGame checks to act on the HUD's
		// end-of-race choice.
		GameScreen.currentScreen = 7;
		hud = new GameScreen();

		// Because track and race are static, the newest RaceGame's track and camera are the ones
		// the static helpers see.
		track = GameMIDlet.track;

		// Only the player's Car gets a wheel mesh and a carParams row, chosen by
		// GameScreen.selectedCar.
		cars = new Car[5]; // cars[0] = player car
		// Player car creation

		cars[0] = new Car(GameMIDlet.playerCar, GameMIDlet.wheel, 0, null, carParams[GameScreen.selectedCar]);

		// Traffic cars creation
		for (int i = 0; i < 4; i++) {
			// Traffic models are taken round-robin, so with fewer than four models some are
			// reused.
			cars[i + 1] = new Car(GameMIDlet.trafficCars[i
					% GameMIDlet.trafficCars.length], null, 1, null, null);
		}

		// Set camera and renderer scene

		race = new CameraDirector(cars[0].mesh, 10, 4096, 512, 512);

		// The camera follows cars[0]; resetRace sets this again on each restart.
		race.car = cars[0];
		Renderer3D.setScene(race);
		Renderer3D.setActor(GameMIDlet.skybox);

	
		// Comes last because it needs cars and race, and it sets the counters and camera stage
		// used during GAME_SETUP.
		resetRace();
		
	}

	// ------------------------------------------------------------------------
	public final void paint(final Graphics g) {

		// Background colour depends on screenMode; any other mode keeps the Graphics colour left
		// from the previous draw.
		switch (screenMode) {
		case 0:
			g.setColor(0xFF475818);
			break;
		case 1:
			g.setColor(0xFF172800);
			break;
		}
		g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		Renderer3D.render(g);

		// 3D drawing is wrapped so an exception in one frame is printed and Renderer3D.finishFrame
		// still runs.
		try {
			// Track geometry is drawn unlit, and lighting is switched back on before the cars.
			Renderer3D.setLightingEnabled(false);
			// Arcade shows the next checkpoint marker and rally the next timing point.
			if (GameScreen.menuChoice == 0) {
				track.drawCheckpoint(checkpointIndex);
			}
			if (GameScreen.menuChoice == 2) {
				track.drawTimingPoint(stopIndex);
			}
			track.renderNearby();

			Renderer3D.setLightingEnabled(true);
			Renderer3D.flushGraphics();

			for (int i = 0; i < 4; i++) {
				cars[i + 1].render(g);
			}
			// The player car is not drawn in camera stage 8, one of the views nextCameraView
			// cycles through.
			if (race.stage != 8) {
				cars[0].render(g);
			}

			if (ghostCar != null) {
				ghostCar.render(g);

			}
			if (GameScreen.menuChoice == 0 && gameState == GAME_FINISHED)
			{
				GameMIDlet.policeCar.render();
			}

			// In the last 4000 ms of race.timer, while elapsed is under one second, the countdown
			// object for the current second (timer / 1000, 0 to 3) flies in. cdIncs is the
			// milliseconds into that second, so at timer 2500 object 2 sits at z = lerp(3000, 0,
			// 500) = 1536 while turning toward its final pose.
			if (race.timer < 4000 && elapsed < 1000) {
				final int cdIndex = race.timer / 1000;
				final int cdIncs = floorMod(race.timer, 1000);
				GameMIDlet.countdownObjects[cdIndex].pose.copyFrom(race.transform);
				GameMIDlet.countdownObjects[cdIndex].pose.translate(0, 0, lerp(3000, 0, cdIncs));
				GameMIDlet.countdownObjects[cdIndex].pose.rotate(0, 4096, 0, lerp(2048, 0, cdIncs));
				GameMIDlet.countdownObjects[cdIndex].pose.rotate(4096, 0, 0, lerp(0, 2048, cdIncs));
				GameMIDlet.countdownObjects[cdIndex].render();

			}

		} catch (final Exception p_error) {
			p_error.printStackTrace();
		}

		Renderer3D.finishFrame(g);

		// paint HUD

		if (gameState != GAME_FINISHED) {
			drawTachometer(g);
			// minimap
			drawMinimap(g, 1, 14);

			final int h_border = 0;
			g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			// Spacing is narrowed by 4 only for the lap counter and restored right after, because
			// the font is shared.
			GameMIDlet.boldFont.charSpacing -= 4;
			GameMIDlet.boldFont.drawText(g, "" + (currentLap() + 1) + "/" + 3, MainCanvas.screenWidth, 1 + hudLayout[2][3],
					Graphics.TOP | Graphics.RIGHT);
			GameMIDlet.boldFont.charSpacing += 4;
			if (GameScreen.menuChoice == 0 && gameState == GAME_PLAYING) {
				g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
				// timeLeft is in milliseconds and is shifted right by 10, dividing by 1024, so
				// 49000 shows as 47.
				GameMIDlet.digitFont.drawText(g, "" + (timeLeft >> QUANTUM_SHIFT),
						MainCanvas.screenWidth >> 1, 3, Graphics.TOP | Graphics.HCENTER);
			}
			g.setColor(0xFF2C6A0A);
			// Time box sized to the small font's line height; formatTime flags 7 print minutes,
			// seconds and hundredths.
			g.fillRect(0, 0, 54, GameMIDlet.smallFont.lineHeight + 3);
			g.setColor(0);
			g.drawRect(0, 0, 54, GameMIDlet.smallFont.lineHeight + 3);
			g.setColor(0xFFFFFF);
			g.drawRect(1, 1, 52, GameMIDlet.smallFont.lineHeight + 1);
			GameMIDlet.smallFont.shadowOffset = 2;
			GameMIDlet.smallFont.drawText(g, formatTime(elapsed, 7), h_border + 3, 1,
					Graphics.TOP | Graphics.LEFT);
			GameMIDlet.smallFont.shadowOffset = 0;
			// Blinks, showing for 5 of every 10 painted frames.
			if (gainingPosition && floorMod(blinkTimer, 10) < 5) {
				drawSprite(g, GameMIDlet.displayIcon, hudLayout[5],
						(MainCanvas.screenWidth >> 1) - (hudLayout[5][2] >> 1),
						(MainCanvas.screenHeight >> 1) - (hudLayout[5][3] >> 1));

			}
			blinkTimer++;

		}

		// dsiplay temporario cuando cambia la posicion
		if (gapDisplayTimer > 0) {
			final int h_border = 0;
			final int hHalf = MainCanvas.screenWidth >> 1;
			final int v2 = GameMIDlet.digitFont.lineHeight + 4;

			// Green when positionGap is negative, red otherwise. The sign shows + only above zero,
			// and flags 3 print seconds and hundredths of the absolute gap, so -1230 gives
			// "-01:23".
			g.setColor((positionGap < 0) ? 0xFF2C6A0A : 0xFF0000);
			g.fillRect(hHalf - 25, v2, 50, GameMIDlet.smallFont.lineHeight + 1);
			g.setColor(0x000000);
			g.drawRect(hHalf - 25 - 1, v2 - 1, 50 + 1, GameMIDlet.smallFont.lineHeight + 1 + 1);
			final String textGap = "" + ((positionGap > 0) ? "+" : "-") +

			formatTime(absInt(positionGap), 3);

			GameMIDlet.smallFont.drawText(g, textGap, hHalf, v2, Graphics.TOP
					| Graphics.HCENTER);

			// The position digit flashes 100 ms on and 100 ms off while the gap box lasts.
			if ((gapDisplayTimer % 200) < 100) {
				g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
				GameMIDlet.digitFont.drawText(g, "" + position,
						MainCanvas.screenWidth >> 1, 2, Graphics.TOP | Graphics.HCENTER);
			}
		}
		drawSprite(g, GameMIDlet.displayIcon, hudLayout[6],
				2, MainCanvas.screenHeight - 2 - hudLayout[6][3]);

		// The HUD overlay is painted last so it covers the scene and the fixed HUD parts.
		hud.paint(g);
	}

	/**
	 * Static, so it reads the player car through race.car.
	 */
	private static void drawTachometer(final Graphics g) {
		g.setColor(0x000000);
		g.fillRect(MainCanvas.screenWidth - hudLayout[1][2] - 50 + 10,
				(MainCanvas.screenHeight - 16), 50, 16);

		g.setColor(0xFF2C6A0A);
		g.fillRect(MainCanvas.screenWidth - hudLayout[1][2] - 50 + 1 + 10,
				(MainCanvas.screenHeight - 16) + 1, 50 - 2, 16 - 2);
		g.setColor(0xFFFFFF);
		g.drawRect(MainCanvas.screenWidth - hudLayout[1][2] - 50 + 10 + 1,
				(MainCanvas.screenHeight - 16) + 1, 50 - 3, 16 - 3);
		// Shows rpm * 200 / 10000, which is rpm / 50, so 5000 rpm reads 100.
		GameMIDlet.smallFont.drawText(g, "" + ((race.car.rpm * 200) / 10000),

		(MainCanvas.screenWidth - hudLayout[1][2] - 50 / 2 - 3 + 10),
				(MainCanvas.screenHeight - 8), Graphics.VCENTER | Graphics.RIGHT);

		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

		drawSprite(g, GameMIDlet.displayIcon, hudLayout[4],
				MainCanvas.screenWidth - hudLayout[1][2] - hudLayout[4][2] - 10 + 10,
				(MainCanvas.screenHeight - 16) + 5);

		drawSprite(g, GameMIDlet.displayIcon, hudLayout[1],
				MainCanvas.screenWidth - hudLayout[1][2], MainCanvas.screenHeight - hudLayout[1][3]);

		// Dial centre near the bottom-right corner; the needle drawn from it is 20 pixels long.
		final int cx = MainCanvas.screenWidth - 20, cy = MainCanvas.screenHeight - 14;
		g.setColor(0xFF0000);
		// tachometer angle
		int ta = -110000;
		if (race.car.getGear() == 0) {
			ta = -110000; // neutral

		} else if (race.car.rpm > Car.rpmTable[Car.rpmTable.length - 1]) {
			ta = 43600; // over red band
		} else {
			int temp;
			try {
				final int gear = race.car.getGear();
				// Maps rpm within the current gear's rpmTable range onto a dial value from
				// rpmBands[gear - 1] up to 8000; gear 2 halfway through its range gives 3000 +
				// 5000 / 2 = 5500.
				temp = (race.car.rpm - Car.rpmTable[gear - 1])
						* (8000 - rpmBands[gear - 1])
						/ (Car.rpmTable[gear] - Car.rpmTable[gear - 1]);
				temp += rpmBands[gear - 1];
				// The dial's 0..8000 becomes a sweep of 153600 quanta (150 degrees) starting from
				// the neutral -110000; 5500 gives -4400, just left of straight up, and 8000 gives
				// 43600, the same as the over-red case.
				ta = temp * 153600 / 8000 - 110000;
			} catch (final ArrayIndexOutOfBoundsException e) {
				System.out.println("El cuentarevoluciones no va bien");
				// A gear beyond the tables leaves the needle at 0, pointing straight up.
				ta = 0;
			}
		}
		// The cast applies to the sine before multiplying by 20, and >> 10 removes the 1024 scale;
		// y is negated because screen y grows downward, so angle 0 points up.
		final int tx = (int) sin(ta) * 20 >> 10;
		final int ty = -(int) cos(ta) * 20 >> 10;
		g.drawLine(cx + tx, cy + ty, cx, cy);
		// A second line offset by one pixel thickens the needle.
		g.drawLine(cx + tx + 1, cy + ty + 1, cx + 1, cy + 1);
		g.setColor(0x000000);
		g.fillArc(cx - 5, cy - 5, 10, 10, 0, 360);
	}

	private static void drawMinimap(final Graphics g, final int mapX, final int mapY) {
		// the minimap is drawn in a 36x30 pixel area
		final int px = race.car.x * 10 / 24700;
		// One track cell of 24700 world units is 10 map pixels, so x 49400 gives 20; the negated
		// values are the scroll offset passed to track.paint.
		final int py = race.car.z * 10 / 24700;

		track.paint(g, mapX + 5, mapY + 6, 36, 30, -px, -py);

		// Reset because drawSprite only narrows the existing clip.
		g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
		drawSprite(g, GameMIDlet.displayIcon, hudLayout[0], mapX, mapY);

	}

	/**
	 * Values of gameState: resetRace sets GAME_SETUP and setGameState moves forward from there.
	 */
	protected static final int GAME_SETUP = 0, GAME_PLAYING = 1,
			GAME_FINISHED = 2;

	public final void update(final long p_elapsedTime) {

		// elapsed advances only in GAME_PLAYING, so the setup phase and the time after finishing
		// are not counted.
		if (gameState == GAME_PLAYING) {
			elapsed += p_elapsedTime;
		}

		// Cars are stepped before race.update, so the camera sees this frame's positions.
		for (int i = 0; i < cars.length; i++) {
			cars[i].update(p_elapsedTime);
		}
		hud.update(p_elapsedTime);
		if (ghostCar != null) {
			ghostCar.update(p_elapsedTime);
		}

		// consume pending presses of key 7
		while (GameMIDlet.keyPressCount[7] > 0) {

			GameMIDlet.keyPressCount[7]--;

			nextCameraView();
		}

		race.update(p_elapsedTime);

		previousSegment = currentSegment; // previous state
		// Node index of the track cell under the player.
		currentSegment = track.indexOfNode(track.cellIndexAt(cars[0].x, cars[0].z));
		if (previousSegment != currentSegment) {
			int diff;

			// Any step of more than one node is taken as crossing the wrap point of the node
			// order. With 40 nodes, 39 to 0 gives -39 and counts +1, while 0 to 39 counts -1, so
			// one frame changes progress by at most one.
			if ((diff = (currentSegment - previousSegment)) > 1) {
				diff = -1;
			}
			if (diff < -1) {
				diff = 1;
			}

			progress += (diff);
			gainingPosition = (diff == -1);

		}

		// Counts past zero; paint only tests for values above zero.
		gapDisplayTimer -= p_elapsedTime;

		// Runs after progress is updated, so currentLap and the segment change are current.
		updateGame(p_elapsedTime);

	}

	// ------------------------------------------------------------------------
	public static void nextCameraView() {
		// Cycles the in-race views 0 → 8 → 9 → 0; any other stage, such as 5 from resetRace or the
		// replay stages 1 to 4, is left as it is, so the key does nothing then.
		switch (race.stage) {
		case 0:
			race.stage = 8;
			break;
		case 8:
			race.stage = 9;
			break;
		case 9:
			race.stage = 0;
			break;
		}
	}

	// ------------------------------------------------------------------------
	/**
	 * Establece el estado actual del juego.
	 * 
	 * @param state
	 *            nuevo estado del juego.
	 */
	public final void setGameState(final int state) {

		// Switches on the current state, not the requested one. From GAME_SETUP every car and the
		// ghost get mode 1 and any requested state is taken. From GAME_PLAYING only GAME_FINISHED
		// is accepted, and GAME_FINISHED has no case, so the repeated calls updateGame makes after
		// the finish change nothing.
		switch (gameState) {
		case GAME_SETUP:

			for (int i = 0; i < cars.length; i++) {
				cars[i].mode = 1;
			}

			if (ghostCar != null) {
				ghostCar.mode = 1;
			}

			gameState = state;
			break;
		case GAME_PLAYING: //

			if (state == GAME_FINISHED) {
				gameState = GAME_FINISHED;
				for (int i = 0; i < cars.length; i++) {
					cars[i].mode = 2;
				}

				race.done = 1;

				switch (GameScreen.menuChoice) {
				case 0: // ARCADE
				{

					// Reaching lap 3 means the arcade race was completed in time; the break leaves
					// the menuChoice switch.
					if (currentLap() == 3) {
						hud.pushScreen(9);
						break;
					}

					// reset player car
					cars[0].reset();
					for (int i = 0; i < 4; i++) {
						cars[0].mode = 2;
					}

					// Otherwise time ran out and the police car is placed at the first track node:
					// column = index % columns and row = index / columns, each times 24700 units
					// per cell, with z moved back 2400.
					final short placeID = track.nodeIndices[0];

					final int posx = (placeID%track.columns) * 24700;
					final int posz = (placeID/track.columns) * 24700;
					GameMIDlet.policeCar.pose.reset();
					GameMIDlet.policeCar.pose.translate(posx, 0, posz - 2400);
					GameMIDlet.policeCar.pose.rotate(0, 4096, 0, 300);
					GameMIDlet.policeCar.pose.scale(7000, 7000, 7000);

					// --------
					playSound(GameMIDlet.soundIds[7]);
					race.stage = 2;

					hud.pushScreen(8);

				}
					break;
				case 1: // TIME TRIAL
					// Wipe fade-out lengthened to 1500 ms. For its first 1000 ms, amount in
					// drawTransition is negative (-2048 at the start), so the rectangle it
					// computes has a negative size and nothing shows yet.
					startTransition(1, 0);
					transitionTimer += 2 * TRANSITION_TIME;
					hud.pushScreen(6);
					break;
				case 2: // RALLY
				{
					// Records the final position and gap at the last timing point before the
					// results table is built.
					advanceCheckpoint();

					final byte[] r = new byte[7];
					int j;
					// Finds the player among the eight driver ids stored at even positions of
					// GameMIDlet.standings; r then holds the other seven in their order.
					for (j = 0; j < 8 && GameMIDlet.standings[j * 2] != GameMIDlet.playerDriver; j++) {
						;

					}
					for (int k = 0; k < j; k++) {
						r[k] = GameMIDlet.standings[k * 2];
					}
					for (int k = j; k < 7; k++) {
						r[k] = GameMIDlet.standings[(k + 1) * 2];
					}
					int ctimesPerRecord;
					int dataOffset;
					// Each of the seven rival records holds ctimesPerRecord times, and the last of
					// them is read as the finish time.
					ctimesPerRecord = track.rivalTimes.length / 7;
					dataOffset = ctimesPerRecord - 1;
					// Rows above the player take rivals 0 to position - 2, then comes the player's
					// row with elapsed, then the remaining rivals shifted down one. With position
					// 3, rows 0 and 1 are rivals, row 2 is the player and rows 3 to 7 are rivals 2
					// to 6.
					for (int k = 0; k < position - 1; k++) {
						GameScreen.rowDrivers[k] = r[k];
						GameScreen.rowScores[k] = track.rivalTimes[ctimesPerRecord * k
								+ dataOffset];
					}
					GameScreen.rowDrivers[position - 1] = GameMIDlet.playerDriver;
					GameScreen.rowScores[position - 1] = elapsed;
					for (int k = position; k < 8; k++) {
						GameScreen.rowDrivers[k] = r[k - 1];
						GameScreen.rowScores[k] = track.rivalTimes[ctimesPerRecord
								* (k - 1) + dataOffset];
					}
					GameScreen.playerRow = (byte) (position - 1);
					startTransition(1, 0);
					transitionTimer += 2 * TRANSITION_TIME;

				}

					break;
				default:
					break;
				}
			}
			break;
		}
	}

	// ------------------------------------------------------------------------
	/**
	 * Actualiza el estado del nivel.
	 * 
	 * @param elapsedTime
	 *            tiempo transcurrido en milisegundos desde la última
	 *            actualización.
	 */
	private void updateGame(final long elapsedTime) {
		// Checked every frame before the state switch; once the race has finished, setGameState
		// ignores this call.
		if (currentLap() == 3) {
			setGameState(GAME_FINISHED);

		}

		switch (gameState) {
		case GAME_SETUP: {

			// race.timer counts down during setup; at zero the race starts and the camera takes
			// stage 0.
			if (race.timer <= 0) {
				setGameState(GAME_PLAYING);
				race.stage = 0;
			}

			break;
		}
		case GAME_PLAYING:
			switch (GameScreen.menuChoice) {
			case 0: // ARCADE
				switch (gameState) {

				case GAME_PLAYING:
					// checkpoint handling
					if (currentSegment != previousSegment) {
						// Only on the frame the player enters a new node; the index wraps, so the
						// same checkpoints repeat every lap.
						if (currentSegment == track.checkpointNodes[checkpointIndex]) {
							checkpointIndex = (checkpointIndex + 1)
									% track.checkpointNodes.length;
							timeLeft += bonusTimes[GameScreen.selectedTrack];
							playSound(GameMIDlet.soundIds[5]);
						}
					}

					// Milliseconds; dropping below zero ends the race through the police-car
					// branch of setGameState.
					timeLeft -= elapsedTime;

					if (timeLeft < 0) {
						setGameState(GAME_FINISHED);
					}
					break;
				}
				break;
			case 1: // TIME TRIAL

				if (gameState == GAME_PLAYING) {
					// Full after 342 samples, and later driving is not recorded.
					if (sampleIndex >= samples.length) {
						break;
					}
					// Counts update calls, so the time between samples depends on the frame rate.
					sampleTimer--;

					if (sampleTimer <= 0) {
						sampleTimer = 20;

						// format: X, Z, angle
						samples[sampleIndex++] = (short) (cars[0].x / 10);
						samples[sampleIndex++] = (short) (cars[0].z / 10);

						// The angle is normalised into one turn and divided by 100, so 90° = 92160
						// is stored as 921 and every value stays below 3687, within a short.
						samples[sampleIndex++] = (short) (floorMod(cars[0].angle,
								360 * QUANTUM) / 100);
					}
				}
				break;
			default:
				break;
			case 2: // RALLY
				if (currentSegment != previousSegment) {
					// Rally timing points count only in order: only the node at stopIndex
					// advances.
					if (currentSegment == track.timingNodes[stopIndex]) {
						advanceCheckpoint();
					}
				}
				break;
			}
			break;
		case GAME_FINISHED: /* partida acabada */
			switch (GameScreen.menuChoice) {
			case 0: // ARCADE
				// Acts once GameScreen.currentScreen is 7 again; hud.previousIndex 0 restarts the
				// race and 1 leaves for the menu.
				if (GameScreen.currentScreen == 7)
					switch (hud.previousIndex) {
					case 0: // REPEAT

						resetRace();
						break;

					case 1:
						MainCanvas.running = false;
						exitToMenu();
						break;
					default:

						break;
					}
				break;

			case 1: // TIME TRIAL
				// Runs when the post-finish fade-out completes. The samples are copied into an
				// exact-length array and saved only on the first pass (ghostState 0). The player
				// car gets them as replay data with ghostState 2, so later passes replay without
				// saving again. commit is called on both cars before they return to mode 1.
				if (isTransitionDone() && transitionPhase == 1) {
					startTransition(0, 0);

					final short[] bestSamples = new short[sampleIndex];
					System.arraycopy(samples, 0, bestSamples, 0, sampleIndex);
					if (cars[0].ghostState == 0) {
						GameMIDlet.saveGhost(GameScreen.selectedTrack, bestSamples);
					}
					cars[0].ghostState = 2;
					cars[0].ghostData = bestSamples;
					cars[0].mode = 1;
					cars[0].commit();
					if (ghostCar != null) {
						ghostCar.commit();
						ghostCar.mode = 1;

					}
					race.done = 0; 
				}
				// While revealing, the camera jumps between random replay views; when the player
				// car reaches mode 2 the screen fades out and the branch above starts the replay
				// again.
				if (transitionPhase == 0) {
					updateReplayCamera(elapsedTime);

					if (cars[0].mode == 2) {
						startTransition(1, 0);

					}
				}

				if (GameScreen.currentScreen == 7)
					switch (hud.previousIndex) {
					case 0: // REPEAT
						resetRace();
						break;

					case 1:
						MainCanvas.running = false;
						exitToMenu();
						break;
					default:

						break;
					}
				break;
			case 2: // RALLY: termina carrera
				// After the results fade completes, switches GameMIDlet to state 3 with screen 10
				// and stops the race loop.
				if (isTransitionDone()) {
					GameMIDlet.state = 3;
					GameScreen.currentScreen = 10;
					MainCanvas.running = false;
				}
				break;

			}

			break;
		}
	}

	private void advanceCheckpoint() {
		// slotIndex picks this timing point across all laps within one rival record: point
		// stopIndex of lap L is stopIndex + timingNodes.length * L.
		final int slotIndex = stopIndex
				+ track.timingNodes.length * currentLap();
		final int ctimesPerRecord = track.rivalTimes.length / 7; // 7 slots
		// scan recorded times from the last slot down
		for (position = 7 - 1; position >= 0
				&& track.rivalTimes[ctimesPerRecord * position + slotIndex] >= elapsed; position--) {
		}
		// The scan stops at the highest-numbered record whose time here is below elapsed, or at -1
		// if none is, and adding 2 gives the place. If records 0 and 1 are faster and 2 to 6
		// slower, the scan stops at 1 and the player is third; if all are slower the player is
		// first.
		position += 2;
		// Compared against record 0 only; a negative value means the player is ahead of it.
		positionGap = elapsed - track.rivalTimes[slotIndex];
		gapDisplayTimer = 2000;
		stopIndex = (stopIndex + 1) % track.timingNodes.length; // advance
		// stop
	}

	private int currentLap() {
		// Integer division truncates toward zero: with 40 nodes, progress 85 is lap 2, and any
		// progress from -39 to 39 is lap 0.
		return progress / track.getNodeCount();
	}

	public static void exitToMenu() {
		MainCanvas.running = false;
		GameScreen.currentScreen = 0;
		GameMIDlet.state = 3;
	}

	private void resetRace() {
		// reset cars, ghost, camera and race counters
		switch (GameScreen.menuChoice) {
		case 0: { // ARCADE

			checkpointIndex = 0;
			// For track 0 this is 13000 + 36000 = 49000 ms.
			timeLeft =  bonusTimes[GameScreen.selectedTrack] + startTimes[GameScreen.selectedTrack];
			break;
		}
		case 1: { // TIME TRIAL
			// A new ghost Car is made only when saved samples load; otherwise ghostCar keeps
			// whatever it held before.
			final short[] ghostData = GameMIDlet.loadGhost(GameScreen.selectedTrack);
			if (ghostData != null) {
				ghostCar = new Car(GameMIDlet.playerCar, GameMIDlet.wheel, 2, ghostData, null);
				ghostCar.mode = 1; 
			}

			break;
		}
		case 2: //
			stopIndex = 0;
			break;

		}
		cars[0].reset();
		cars[0].delay = 50;
		// ghostState 0 marks a fresh run, which lets the finished time trial save its samples.
		cars[0].ghostState = 0;
		cars[0].mode = 0;
		short nodeIndex;
		for (int i = 0; i < cars.length - 1; i++) {
			cars[i + 1].delay = 3;
			// Traffic starts on every second entry of nodeIndices from entry 10 on (10, 12, 14,
			// 16, wrapped by its length).
			nodeIndex = track.nodeIndices[floorMod((i + 5) * 2, track.nodeIndices.length)];
			// moveAlongSegment leaves its result in the static TrackMap.workX and workY, so they
			// are copied into placement at once, before the next call overwrites them.
			track.moveAlongSegment(nodeIndex, 0, 0);
			cars[i + 1].placement = new int[] { nodeIndex, 1, 0, 0, TrackMap.workX, TrackMap.workY };
			cars[i + 1].setPosition(cars[i + 1].placement[4],cars[i + 1].placement[5]);
		}

		if (ghostCar != null) {
			ghostCar.mode = 0;

		}

		race.done = 0; 
		race.car = cars[0];
		race.resetCamera();
		// Stays at stage 5 until updateGame sees race.timer reach zero and switches to stage 0.
		race.stage = 5;

		gameState = 0;
		currentSegment = 0;
		progress = 0;
		sampleTimer = 0;
		sampleIndex = 0;
		elapsed = 0;
		// Last of eight until the first rally timing point sets a real place.
		position = 8;
		gapDisplayTimer = 0;
		gainingPosition = false;
	}

	// ------------------------------------------------------------------------
	public static void setScreenMode(final int p_mode) {
		// The mode is stored even when unknown; only 0 and 1 change lighting, and other values
		// return before the parallel light is set.
		screenMode = p_mode;
		int j = 0;
		switch (p_mode) {
		case 0:
			Renderer3D.setAmbientIntensity(2030);
			j = 5300;

			break;
		case 1:
			Renderer3D.setAmbientIntensity(0);
			j = 4000;
			break;
		default:
			return;
		}
		Renderer3D.setParallelLightIntensity(j);
	}

	// ------------------------------------------------------------------------
	public static void startTransition(final int p_direction, final int p_style) {
		// Restarts the timer at TRANSITION_TIME; callers may add to transitionTimer afterwards to
		// delay the visible part.
		transitionPhase = p_direction;
		transitionStyle = p_style;
		transitionTimer = (TRANSITION_TIME);
	}

	// ------------------------------------------------------------------------
	public static void updateTransition(final long p_elapsedTime) {
		// Must be called each frame for isTransitionDone to become true; the timer keeps going
		// negative after that.
		transitionTimer -= p_elapsedTime;
	}

	// ------------------------------------------------------------------------
	public static boolean isTransitionDone() {
		// Strictly below zero, so a timer of exactly 0 still counts as running.
		return transitionTimer < 0;
	}

	// ------------------------------------------------------------------------
	public static void drawTransition(final Graphics p_g) {
		int screenWidthHalf, screenHeightHalf;
		int x, w, amount;
		// Draws while a reveal is still running and on every frame of phase 1, so the screen stays
		// black once covered until a new phase-0 transition starts.
		if (transitionPhase != 0 || transitionTimer > 0) {
			// Progress in 0..1024: timer 500 gives 0, 250 gives 512, and negative timers are
			// clamped to 1024.
			amount = 1024 - ((transitionTimer << QUANTUM_SHIFT) / TRANSITION_TIME);
			if (amount > 1024) {
				amount = 1024;
			}
			p_g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
			switch (transitionStyle) {
			case 0: // wipe
			{
				screenWidthHalf = MainCanvas.screenWidth >> 1;
				screenHeightHalf = MainCanvas.screenHeight >> 1;
				switch (transitionPhase) {
				// Wipe reveal: top, bottom, left and right black bars shrink from half the screen
				// each to nothing.
				case 0: {
					p_g.setColor(0x000000);
					p_g.fillRect(0, 0, MainCanvas.screenWidth,
							lerp(screenHeightHalf, 0, amount));
					p_g.fillRect(0, lerp(screenHeightHalf, MainCanvas.screenHeight,
							amount), MainCanvas.screenWidth, lerp(screenHeightHalf, 0, amount));
					p_g.fillRect(0, 0, lerp(screenWidthHalf, 0, amount),
							MainCanvas.screenHeight);
					p_g.fillRect(lerp(screenWidthHalf, MainCanvas.screenWidth,
							amount), 0, lerp(screenWidthHalf, 0, amount),
							MainCanvas.screenHeight);
					break;
				}

				case 1:
					p_g.setColor(0x000000);
					// Wipe cover: a black rectangle grows from the centre point to the whole
					// screen.
					p_g.fillRect(lerp(screenWidthHalf, 0, amount),
							lerp(screenHeightHalf, 0, amount), lerp(0,
									MainCanvas.screenWidth, amount), lerp(0,
									MainCanvas.screenHeight, amount));
					break;

				default:
					break;
				}
			}
				break;
			case 1: // slide
			{
				// Slide: phase 0 moves a full-screen black panel from x 0 to the screen width, off
				// to the right; phase 1 moves it from minus the width to 0. Other phases draw
				// nothing.
				switch (transitionPhase) {
				case 0:
					p_g.setColor(0x000000);
					x = 0;
					w = MainCanvas.screenWidth;
					break;
				case 1:
					p_g.setColor(0x000000);
					x = -MainCanvas.screenWidth;
					w = 0;
					break;
				default:
					return;
				}
				p_g.fillRect(lerp(x, w, amount), 0, MainCanvas.screenWidth,
						MainCanvas.screenHeight);
			}
				break;

			}
		}
	}

	// ------------------------------------------------------------------------
	private void updateReplayCamera(final long p_elapsedTime) {
		stateTimer -= p_elapsedTime;

		boolean expired = false;

		// Timed stages end when stateTimer runs out and stage 1 when race.reachedNext returns
		// true; any other stage never expires here.
		switch (race.stage) {

		case 0:
		case 2:
		case 3:
		case 4:
		case 8:
		case 9:
			expired = stateTimer <= 0;
			break;
		case 1:
			expired = race.reachedNext();
			break;
		}

		if (expired) {
			// randomUpTo(3) gives 0..3, so the next stage is 1 to 4 and lasts 3000 ms; stage 1
			// also moves the camera to a random point.
			final int randomStage = 1 + randomUpTo(3);
			race.stage = randomStage;
			stateTimer = 3000;

			if (randomStage == 1) {
				race.moveToRandomPoint();

			}
		}
	}

}
