/*
 * Runs the game as a phase state machine over Engine: step advances Engine.phase once per frame,
 * and paintScene draws by the same phase and itself moves phases 3, 4 and 6 on from what the
 * prompts and fades return. From phase 0 the flow goes to 2, where initGame builds the subsystems
 * into Globals, then to the sound prompt in 3, the mainIds load in 15 and 5, the logo fades in 6,
 * the key wait in 7, and the menu load in 14 before the menu in 8. Phase 13 builds the track and
 * hands over to the race in 9, whose pause key opens dialog phase 10, and phase 12 waits for a key
 * before shutdown in 1. State is shared through Engine statics (phase, pauseState, keys,
 * sceneCache) and through the Globals fields that initGame fills and destroy clears, so those
 * fields are usable only while initialized is true.
 */
package unnamed;

import ToCARD3.ToCARD3_2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Transform;

/**
 * Engine subclass whose constructor publishes it as Globals.scene; mainIds, menuIds and logoIds
 * are passed whole to Engine.sceneCache in phases 15, 7 and 6.
 */
public final class GameScene extends Engine {
  /**
   * Read as pairs, so audio.init gets audioIds.length / 2 slots, which is three for these six
   * entries.
   */
  public long[] audioIds = {2393120300647662L, 1L, 2420856939682010L, 0L, 2424220258134533L, 0L};
  /**
   * Holds the splash image drawn in phases 5, 13 and 14, the first six ids of every sceneTable
   * row, the audioIds entries, the image released in phase 7 and all three logoIds. Everything
   * phases 5 to 7 read must be listed here.
   */
  public static final long[] mainIds = {19366143110183L, 1175009121129101L, 907570599291416L, 923844635747580L,
    925480469149446L, 927116067134094L, 927636997438744L, 1160605443535361L, 779537008818468L, 788956277470216L,
    790286548066322L, 791612232724634L, 791992233241892L, 1195018897351084L, 1087373226360537L,
    1102083894720957L, 1104441128862535L, 1106796417899151L, 1107144652854425L, 1169907184373269L,
    865705389334416L, 873801808058996L, 874819929043070L, 875836560446982L, 876013524630672L, 1192007427522614L,
    1057145090994575L, 1067045395983475L, 1068165299677949L, 1069285047741637L, 1069495860517839L,
    1161933622904343L, 792170511574990L, 800747966636722L, 801818338535868L, 802886452312004L, 803236181774158L,
    1187159110600688L, 1011738957717781L, 1020797449116665L, 1021918001932163L, 1023039565275083L,
    1023214946868181L, 1167820248609137L, 843466132367284L, 853847473693336L, 854967268230818L,
    856089197835050L, 856195513477044L, 1157795176307785L, 748450868107228L, 755705473241792L, 757086761378506L,
    758461427787090L, 758742659188188L, 1188129383979024L, 1023490806994165L, 1032308780224473L,
    1034308400638819L, 1036305818446763L, 1036895160481717L, 1178491196164557L, 941770336918232L,
    949982719759804L, 951724481988550L, 953463096195918L, 953812364230104L, 1180229469490267L, 954158836001290L,
    961894477473006L, 963530492980728L, 965166426381568L, 965719899600522L, 1186247145264269L,
    1003778932631576L, 1009349910586108L, 1010315386270982L, 1011283646929038L, 1011457671658264L,
    1197274829377968L, 1107391009279829L, 1115968464341561L, 1116932598904259L, 1117901170122251L,
    1118317104937493L, 1181815883179083L, 966242027819034L, 971091451267838L, 972106623699976L,
    973126633043728L, 973509383702682L, 1183693371957471L, 983792314492422L, 989719774732522L, 990532509813748L,
    991344156601340L, 991417120401286L, 1168943711058160L, 856303235731477L, 863557840866041L, 864522494580355L,
    865487748812491L, 865595708050133L, 1184507879412471L, 991492809225966L, 999464673898962L,
    1001307661986012L, 1003150921723620L, 1003464935601774L, 1159176542451783L, 759022309145502L,
    773131682084482L, 775744208442764L, 778361806401428L, 779021075472158L, 1172254348125622L, 888718859467791L,
    894285542455027L, 895923421115773L, 897558772307781L, 897669285037647L, 1191347611089831L,
    1048291488244798L, 1055546093379362L, 1056203729792556L, 1056858698375220L, 1057003053105086L,
    1162951138229317L, 803514255456096L, 816902073889348L, 819105141301326L, 821309351301590L, 821687646113888L,
    1182778877655733L, 973889875674864L, 981505258062292L, 982470975236062L, 983439847126374L, 983615423081456L,
    1198241178524538L, 1118527286132427L, 1129630181964207L, 1132243603847737L, 1134862690360577L,
    1135551684562443L, 1190122801159764L, 1037479458625329L, 1045215100097045L, 1046439432548255L,
    1047663451099367L, 1047980235923185L, 1193127646970271L, 1069705567657286L, 1082852867921962L,
    1084748049212212L, 1086642427736892L, 1087159778725574L, 1173888111260904L, 897773053367069L,
    904426363080193L, 905548938057099L, 906671868521427L, 907052515861469L, 1200856949245498L,
    1136175216552971L, 1141746194507503L, 1143380932659065L, 1145020673415745L, 1145435576101707L,
    1202492826456334L, 1145853292542903L, 1153588934014619L, 1155328778821925L, 1157066117904621L,
    1157446727488503L, 1170926054752678L, 876189196770847L, 885848983591171L, 887173969301389L,
    888500608298325L, 888611018691679L, 1165155435582105L, 822073097399180L, 837505320265328L, 840378907074170L,
    843249673319682L, 843356426960268L, 1176595878897846L, 928258687146255L, 935633551365107L, 938251079553661L,
    940865340191813L, 941315466339151L, 26319119742619L, 39736601269407L, 2393120300647662L, 2420856939682010L,
    2424220258134533L, 1204076969120400L, 1204957439263122L, 1254038172803070L, 1254964471535801L,
    58827341319780L, 155304853468110L, 136978227092557L, 131291689469132L};
  /**
   * Loaded as one batch in phase 7 once a confirm key is pressed; phase 14 then waits for the
   * cache to reach state 2 before opening the menu in phase 8.
   */
  public static final long[] menuIds = {1211169039266560L, 1221483459928577L, 1227084084381339L, 1231044183218612L,
    1233804040395423L, 1237081295859235L, 1240104895525195L, 1255897736774352L, 1259849107610193L,
    1265853472813522L, 1271608729913683L, 1281951012085972L, 1287598895003733L, 1296880320253910L,
    1305809558185815L};
  /**
   * Eight rows of different lengths (5, 5, 5, 18, 5, 10, 10 and 15 ids), so code that indexes a
   * row must check that row's own length. Rows 5 and 6 share their first six ids, and
   * 1361518767786483L appears in rows 3, 5 and 6.
   */
  public static final long[][] cupCarIds = {{1309889269099092L, 1471960880663619L, 1488910458475483L, 1505676702694577L,
    1522757631833996L},
    {1335171584428639L, 1539461316278348L, 1556521582627450L, 1573408965655037L, 1590503293471907L},
    {1322662314980212L, 1607770991066007L, 1629768361006858L, 1651111918779377L, 1672273820916440L},
    {1348773466500510L, 1361518767786483L, 1374786400211353L, 1387653925716664L, 1991762698679340L,
    2008608664725413L, 1927811159279323L, 1942722633010893L, 1959856784351524L, 1975859677311583L,
    2131348780144807L, 2147590696243424L, 2163813845492081L, 2183674480332367L, 2267373269466514L,
    2283679962450261L, 2300069418688123L, 2314676544005242L},
    {1415146253897572L, 2329447200578716L, 2343697099326771L, 2358470878685647L, 2375045807150757L},
    {1361518767786483L, 1400487091483607L, 2203959930409641L, 2217925400220986L, 2233632356872723L,
    2251350485933313L, 2097401875697710L, 2115407060427977L, 2044482189435790L, 2080070790576183L},
    {1361518767786483L, 1400487091483607L, 2203959930409641L, 2217925400220986L, 2233632356872723L,
    2251350485933313L, 2027728743523571L, 2044482189435790L, 2060629797925275L, 2080070790576183L},
    {1428558242973994L, 1443187401957658L, 1457022441631611L, 1691304060917346L, 1711774920210587L,
    1729246516586087L, 1752300194417173L, 1772795600938501L, 1792144974929579L, 1813349925093542L,
    1832789558556117L, 1850945150729395L, 1871380523894332L, 1889391010094186L, 1907615174558642L}};
  public static final long[] raceIds = {604597789675947L, 636409622072762L, 369112301923966L, 368485962443239L,
    366641015725650L};
  /**
   * Each of the 32 rows holds 13 ids: slot 2 is always SceneIds.BASE_ID and slot 12 always
   * SceneIds.NEXT_ID, slot 5 is one of four shared values, slot 6 is one of two, and slots 9 to 11
   * are three picks from a common pool of sixteen. The row-specific ids sit in slots 0, 1, 3, 4, 7
   * and 8.
   */
  public static final long[][] sceneTable = {{1175009121129101L, 907570599291416L, SceneIds.BASE_ID, 923844635747580L,
    925480469149446L, 176540400647002L, 340227467693609L, 927116067134094L, 927636997438744L, 676684422706054L,
    680687333149447L, 685360258491016L, SceneIds.NEXT_ID},
    {1160605443535361L, 779537008818468L, SceneIds.BASE_ID, 788956277470216L, 790286548066322L, 176540400647002L,
    317689363667181L, 791612232724634L, 791992233241892L, 689994529126921L, 694358216823178L, 698958127720715L,
    SceneIds.NEXT_ID},
    {1195018897351084L, 1087373226360537L, SceneIds.BASE_ID, 1102083894720957L, 1104441128862535L, 176540400647002L,
    317689363667181L, 1106796417899151L, 1107144652854425L, 703506499010700L, 708029100496909L,
    712800810086286L, SceneIds.NEXT_ID},
    {1169907184373269L, 865705389334416L, SceneIds.BASE_ID, 873801808058996L, 874819929043070L, 209173563085531L,
    340227467693609L, 875836560446982L, 876013524630672L, 717422195820303L, 721970586504229L, 726506072892326L,
    SceneIds.NEXT_ID},
    {1192007427522614L, 1057145090994575L, SceneIds.BASE_ID, 1067045395983475L, 1068165299677949L, 243108101538269L,
    340227467693609L, 1069285047741637L, 1069495860517839L, 731041559280423L, 735375182205608L,
    739390977550889L, SceneIds.NEXT_ID},
    {1161933622904343L, 792170511574990L, SceneIds.BASE_ID, 800747966636722L, 801818338535868L, 243108101538269L,
    317689363667181L, 802886452312004L, 803236181774158L, 743840564593066L, 680687333149447L, 685360258491016L,
    SceneIds.NEXT_ID},
    {1187159110600688L, 1011738957717781L, SceneIds.BASE_ID, 1020797449116665L, 1021918001932163L, 282188009888094L,
    340227467693609L, 1023039565275083L, 1023214946868181L, 689994529126921L, 694358216823178L,
    698958127720715L, SceneIds.NEXT_ID},
    {1167820248609137L, 843466132367284L, SceneIds.BASE_ID, 853847473693336L, 854967268230818L, 282188009888094L,
    317689363667181L, 856089197835050L, 856195513477044L, 703506499010700L, 708029100496909L, 712800810086286L,
    SceneIds.NEXT_ID},
    {1157795176307785L, 748450868107228L, SceneIds.BASE_ID, 755705473241792L, 757086761378506L, 176540400647002L,
    340227467693609L, 758461427787090L, 758742659188188L, 717422195820303L, 721970586504229L, 726506072892326L,
    SceneIds.NEXT_ID},
    {1188129383979024L, 1023490806994165L, SceneIds.BASE_ID, 1032308780224473L, 1034308400638819L, 209173563085531L,
    317689363667181L, 1036305818446763L, 1036895160481717L, 731041559280423L, 735375182205608L,
    739390977550889L, SceneIds.NEXT_ID},
    {1178491196164557L, 941770336918232L, SceneIds.BASE_ID, 949982719759804L, 951724481988550L, 176540400647002L,
    340227467693609L, 953463096195918L, 953812364230104L, 743840564593066L, 680687333149447L, 676684422706054L,
    SceneIds.NEXT_ID},
    {1180229469490267L, 954158836001290L, SceneIds.BASE_ID, 961894477473006L, 963530492980728L, 209173563085531L,
    317689363667181L, 965166426381568L, 965719899600522L, 685360258491016L, 689994529126921L, 694358216823178L,
    SceneIds.NEXT_ID},
    {1186247145264269L, 1003778932631576L, SceneIds.BASE_ID, 1009349910586108L, 1010315386270982L, 243108101538269L,
    340227467693609L, 1011283646929038L, 1011457671658264L, 698958127720715L, 703506499010700L,
    708029100496909L, SceneIds.NEXT_ID},
    {1197274829377968L, 1107391009279829L, SceneIds.BASE_ID, 1115968464341561L, 1116932598904259L, 243108101538269L,
    317689363667181L, 1117901170122251L, 1118317104937493L, 712800810086286L, 717422195820303L,
    721970586504229L, SceneIds.NEXT_ID},
    {1181815883179083L, 966242027819034L, SceneIds.BASE_ID, 971091451267838L, 972106623699976L, 282188009888094L,
    340227467693609L, 973126633043728L, 973509383702682L, 726506072892326L, 731041559280423L, 735375182205608L,
    SceneIds.NEXT_ID},
    {1183693371957471L, 983792314492422L, SceneIds.BASE_ID, 989719774732522L, 990532509813748L, 282188009888094L,
    317689363667181L, 991344156601340L, 991417120401286L, 739390977550889L, 743840564593066L, 685360258491016L,
    SceneIds.NEXT_ID},
    {1168943711058160L, 856303235731477L, SceneIds.BASE_ID, 863557840866041L, 864522494580355L, 176540400647002L,
    340227467693609L, 865487748812491L, 865595708050133L, 676684422706054L, 680687333149447L, 685360258491016L,
    SceneIds.NEXT_ID},
    {1184507879412471L, 991492809225966L, SceneIds.BASE_ID, 999464673898962L, 1001307661986012L, 209173563085531L,
    317689363667181L, 1003150921723620L, 1003464935601774L, 689994529126921L, 694358216823178L,
    698958127720715L, SceneIds.NEXT_ID},
    {1159176542451783L, 759022309145502L, SceneIds.BASE_ID, 773131682084482L, 775744208442764L, 176540400647002L,
    340227467693609L, 778361806401428L, 779021075472158L, 703506499010700L, 708029100496909L, 712800810086286L,
    SceneIds.NEXT_ID},
    {1172254348125622L, 888718859467791L, SceneIds.BASE_ID, 894285542455027L, 895923421115773L, 209173563085531L,
    317689363667181L, 897558772307781L, 897669285037647L, 712800810086286L, 717422195820303L, 721970586504229L,
    SceneIds.NEXT_ID},
    {1191347611089831L, 1048291488244798L, SceneIds.BASE_ID, 1055546093379362L, 1056203729792556L, 243108101538269L,
    340227467693609L, 1056858698375220L, 1057003053105086L, 726506072892326L, 731041559280423L,
    735375182205608L, SceneIds.NEXT_ID},
    {1162951138229317L, 803514255456096L, SceneIds.BASE_ID, 816902073889348L, 819105141301326L, 243108101538269L,
    340227467693609L, 821309351301590L, 821687646113888L, 739390977550889L, 743840564593066L, 685360258491016L,
    SceneIds.NEXT_ID},
    {1182778877655733L, 973889875674864L, SceneIds.BASE_ID, 981505258062292L, 982470975236062L, 282188009888094L,
    317689363667181L, 983439847126374L, 983615423081456L, 685360258491016L, 689994529126921L, 694358216823178L,
    SceneIds.NEXT_ID},
    {1198241178524538L, 1118527286132427L, SceneIds.BASE_ID, 1129630181964207L, 1132243603847737L, 282188009888094L,
    340227467693609L, 1134862690360577L, 1135551684562443L, 680687333149447L, 685360258491016L,
    689994529126921L, SceneIds.NEXT_ID},
    {1190122801159764L, 1037479458625329L, SceneIds.BASE_ID, 1045215100097045L, 1046439432548255L, 176540400647002L,
    317689363667181L, 1047663451099367L, 1047980235923185L, 694358216823178L, 698958127720715L,
    703506499010700L, SceneIds.NEXT_ID},
    {1193127646970271L, 1069705567657286L, SceneIds.BASE_ID, 1082852867921962L, 1084748049212212L, 209173563085531L,
    340227467693609L, 1086642427736892L, 1087159778725574L, 708029100496909L, 712800810086286L,
    685360258491016L, SceneIds.NEXT_ID},
    {1173888111260904L, 897773053367069L, SceneIds.BASE_ID, 904426363080193L, 905548938057099L, 176540400647002L,
    317689363667181L, 906671868521427L, 907052515861469L, 721970586504229L, 680687333149447L, 698958127720715L,
    SceneIds.NEXT_ID},
    {1200856949245498L, 1136175216552971L, SceneIds.BASE_ID, 1141746194507503L, 1143380932659065L, 209173563085531L,
    317689363667181L, 1145020673415745L, 1145435576101707L, 698958127720715L, 703506499010700L,
    712800810086286L, SceneIds.NEXT_ID},
    {1202492826456334L, 1145853292542903L, SceneIds.BASE_ID, 1153588934014619L, 1155328778821925L, 243108101538269L,
    340227467693609L, 1157066117904621L, 1157446727488503L, 689994529126921L, 685360258491016L,
    708029100496909L, SceneIds.NEXT_ID},
    {1170926054752678L, 876189196770847L, SceneIds.BASE_ID, 885848983591171L, 887173969301389L, 243108101538269L,
    317689363667181L, 888500608298325L, 888611018691679L, 712800810086286L, 685360258491016L, 694358216823178L,
    SceneIds.NEXT_ID},
    {1165155435582105L, 822073097399180L, SceneIds.BASE_ID, 837505320265328L, 840378907074170L, 282188009888094L,
    340227467693609L, 843249673319682L, 843356426960268L, 698958127720715L, 717422195820303L, 680687333149447L,
    SceneIds.NEXT_ID},
    {1176595878897846L, 928258687146255L, SceneIds.BASE_ID, 935633551365107L, 938251079553661L, 282188009888094L,
    317689363667181L, 940865340191813L, 941315466339151L, 721970586504229L, 726506072892326L, 739390977550889L,
    SceneIds.NEXT_ID}};
  /**
   * Shown one at a time in phase 6, indexed by logoIndex, and released together through releaseAll
   * once the last one has faded.
   */
  private static final long[] logoIds = {131291689469132L, 136978227092557L, 155304853468110L};
  /**
   * Parallel to logoIds: index n of each array belongs to the same fade step.
   */
  private static final int[] logoColors = {0xFFFFFF, 0x357DD2, 0x000000};
  /**
   * Position in logoIds during phase 6; it is set back to 0 after the third logo, so the fade
   * sequence can start again from the first.
   */
  private int logoIndex = 0;
  /**
   * Static but assigned in the constructor, so the most recently built GameScene decides which
   * midlet quit calls quitApp on.
   */
  private static ToCARD3_2 midlet;

  public int startState = 7;
  /**
   * Replaced by each loadBackground call and read by updateCrop on every simulation half-step, so
   * loadBackground must run before phase 9 ticks.
   */
  public static Background background;
  /**
   * While phase 13 sees cache state 6, one track strip is built per frame only when this is true.
   */
  public static boolean trackLoaded;
  /**
   * Static, so it outlives a single GameScene; it is true from the end of initGame until destroy
   * finishes its teardown.
   */
  public static boolean initialized;

  /**
   * These four fields are created in initGame and set to null in destroy; the chaseCamera angle
   * drives the background crop in updateCrop.
   */
  public SceneLayer sceneLayer;
  public EntityScene entityScene;
  public ChaseCamera chaseCamera;
  public Transform transform;
  public Vector3 respawnMarker = new Vector3();

  /**
   * Only records the midlet and registers the scene; nothing else is built until step reaches
   * phase 2 and calls initGame.
   */
  public GameScene(ToCARD3_2 midlet) {
    this.midlet = midlet;
    Globals.scene = this;
  }

  /**
   * Builds the scene graph and the Globals subsystems in dependency order. initialized is set only
   * after the audio player exists, so a failure part way leaves it false and destroy skips the
   * teardown.
   */
  private void initGame() {
    MeshIndexLoader loader = new MeshIndexLoader();
    RenderFlushTask task = new RenderFlushTask();
    // The loader goes into cache step 0 and the flush task into step 1, and buffering is switched
    // on, before any of the loads in phases 15 and 7 start.
    Engine.sceneCache.setLoadStep(0, loader);
    Engine.sceneCache.setLoadStep(1, task);
    Engine.sceneCache.setBuffered(true, 564863);
    sceneLayer = new SceneLayer ();
    entityScene = new EntityScene ();
    chaseCamera = new ChaseCamera ();
    transform = new Transform();
    sceneLayer .init();
    // The float cast stops the aspect ratio from being cut off by integer division: a 176 by 208
    // screen gives about 0.846 instead of 0.
    entityScene .init((float)Engine.screenWidth / Engine.screenHeight, 60.0F);
    // The camera is initialized with entityScene, so entityScene.init has to come first; the
    // camera is then added to that same scene as an entity.
    chaseCamera .init(entityScene);
    sceneLayer .add(entityScene);
    entityScene.addEntity(chaseCamera);
    Globals.renderer = new Renderer ();
    Globals.renderer .init(Engine.screenWidth, Engine.screenHeight);
    Globals.sceneRoot = new SceneRoot ();
    Globals.actors = new ActorManager ();
    Globals.actors .init(0x20, 0x10);
    Globals.graph = new Graph ();
    Globals.graph .init(10, 0x20);
    Globals.track = new TrackMesh ();
    Globals.players = new PlayerPool ();
    Globals.players.init();
    Globals.session = new GameSession ();
    Globals.session.init();
    Globals.screen = new GameScreen();
    Globals.screen.init(this, 3, GameScreen.MENU_PAGES);
    Globals.audio = new AudioPlayer();
    Globals.audio.init(Engine.sceneCache, audioIds.length / 2);
    initialized = true;
  }

  /**
   * Stops the game and releases everything initGame built, then lets Engine finish with
   * super.destroy whether or not a teardown happened.
   */
  public final void destroy ()
  {
    // Setting phase 1 before stopping the loop makes any further step or paintScene call take its
    // shutdown branch.
    Engine.phase = 1;
    Engine.setDirty(false);
    stopLoop ();
    // Skips the teardown when initGame never ran, so the null Globals fields are never dereferenced.
    if (initialized)
    {
      // Screen assets are released while Globals.screen still refers to them, and only then is the
      // field cleared.
      Globals.screen .unloadResources(); Globals.screen .release();
      Globals.screen = null;
      Globals.session = null;
      // Objects with a release or destroy method have it called before their Globals field is
      // nulled; session, track and sceneRoot are simply dropped.
      Globals.players .destroy();
      Globals.players = null;
      Globals.track = null;
      Globals.graph .release();
      Globals.graph = null;
      Globals.actors .release();
      Globals.actors = null;
      Globals.sceneRoot = null;
      Globals.renderer .release();
      Globals.renderer = null;
      // chaseCamera is released and sceneLayer destroyed before the four scene fields are cleared,
      // because those calls need the live objects.
      chaseCamera .release();
      sceneLayer .destroy();
      transform = null;
      chaseCamera = null;
      entityScene = null;
      sceneLayer = null;
      Engine.sceneCache .setPhase(1);
      Engine.sceneCache .setPhase(0);
      initialized = false;
    }
    super.destroy();
  }

  /**
   * Hands the exit to the midlet stored by the constructor.
   */
  public final void quit ()
  {
    midlet .quitApp();
  }

  /**
   * Acts only from pauseState 0, so repeated requests do nothing until the state returns to 0.
   * Phases 8 and 9 then move pauseState 1 to 2 and show the matching screen.
   */
  public final void requestPause ()
  {
    if (Engine.pauseState == 0)
    {
      Engine.pauseState = 1;
      Globals.audio .pause();
    }
  }

  /**
   * Runs one simulation half-step; case 9 calls it up to twice per frame with the halved frame
   * time.
   */
  private void tick ()
  {
    // 0x200 is 512, so the test holds exactly when that key bit is set, and it is ignored while a
    // fade runs. The rest of the half-step still runs after the pause dialog opens.
    if ((Engine.keys & 0x200) == 512 && !Engine.isFading ())
    {
      requestPause ();
      // The phase is set to 10 directly, without the pauseState 1 check in case 9, and dialog 10
      // is shown at once.
      Engine.phase = 10;
      Globals.screen.showDialog(10);
    }
    // Actors update first, then the scene layer, the background crop, the graph and the session
    // frame, in that order.
    Globals.actors.updateAll();
    sceneLayer .update();
    updateCrop();
    Globals.graph .updateAll ();
    Globals.session .updateFrame();
  }

  /**
   * Called once per frame: stores the frame time, services audio, then runs the current phase.
   * Cases that return keep whatever phase they set, and cases that break have their next value
   * written to Engine.phase at the end.
   */
  public final void step ()
  {
    Globals.frameTime = Engine.getFrameTime();
    // Audio handling is skipped while Globals.audio is null, for example before initGame has
    // created it.
    if (Globals.audio != null)
    {
      // Leaving pauseState 3 resumes audio only when the menu choice stored in settings[1] is 1.
      if (Engine.pauseState == 3)
      {
        Engine.pauseState = 0;
        if (Globals.settings[1] == 1)
          Globals.audio.resumeAll ();
      }
      // update runs on every frame in which the player exists, whatever the phase or pause state.
      Globals.audio.update();
    }
    int next;
    switch (Engine.phase)
    {
      // Phase 0 only schedules phase 2, so initGame runs on the following frame.
      case 0:
      {
        next = 2;
        break;
      }
      // Returns without touching next, so the phase stays 1 and the release and save run again on
      // any further frame.
      case 1:
      {
        Globals.audio .release();
        Globals.session .saveAll();
        Engine.needsRedraw = true;
        return;
      }
      // Returns instead of breaking, so the phase stays 3 (menu) rather than being overwritten by
      // next.
      case 2:
      {
        initGame ();
        Engine.setDirty(true);
        Engine.phase = 3;
        // ByteUtils.reset goes with the step transitions into phases 3, 6, 9, 8 and 1.
        ByteUtils.reset();
        Engine.startFadeIn (0x20, 0xFFFFFF);
        return;
      }
      case 5:
      {
        // Waits until the queue reports state 2 before finishing the screen load and handing
        // audioIds to audio.
        if (Engine.sceneCache.state != 2)
        {
          return;
        }
        Globals.screen.loadResources();
        Globals.audio.load(audioIds);
        ByteUtils.reset();
        next = 6;
        break;
      }
      // Either key bit in 0x110 confirms. The bottom image is removed before the menu load starts,
      // and the phase changes in the same step, so paintScene no longer draws the removed image.
      case 7:
      {
        if ((Engine.keys & 0x110) != 0)
        {
          Engine.sceneCache.removeObject(58827341319780L);
          Engine.phase = 14;
          Engine.sceneCache.startLoad(menuIds);
          Engine.flushPending = true;
        }
        return;
      }
      case 8:
      {
        // In the menu, a pending pause (pauseState 1) becomes pauseState 2 and opens dialog 11.
        if (Engine.pauseState == 1)
        {
          Engine.pauseState = 2;
          Engine.phase = 11;
          Globals.screen .showDialog(11);
        }
        // This check runs on every menu frame, so slot 0 starts again whenever sound is on,
        // nothing is paused and it has stopped.
        if (Globals.settings[1] != 0 && Engine.pauseState == 0 && !Globals.audio .isPlaying(0))
        {
          Globals.audio .play(0, 100, -1);
        }
      }
      // Case 8 has no break, so after its checks the menu also reaches this shared handleInput
      // call.
      case 10:
      case 11:
      {
        Globals.screen.handleInput(Engine.keys);
        return;
      }
      case 9:
      {
        if (Engine.pauseState == 1)
        {
          Engine.phase = 10;
          Engine.pauseState = 2;
          Globals.screen .showDialog(10);
        }
        // the simulation runs in two half steps per frame
        Globals.frameTime /= 2.0F;
        tick ();
        // If the first half-step changed the phase, for example to 10 through the pause key, the
        // second one is skipped. A frame time of 40 becomes two ticks of 20.
        if (Engine.phase == 9)
        {
          tick ();
        }
        return;
      }
      case 12:
      {
        // Phase 12 waits for either bit of 0x110, then moves to shutdown phase 1.
        if ((Engine.keys & 0x110) == 0)
        {
          return;
        }
        ByteUtils.reset();
        next = 1;
        break;
      }
      case 13:
      {
        // In state 2 the track is built and the session begins before phase 9 starts. In state 6
        // the track loads one step per frame, but only while trackLoaded is set.
        if (Engine.sceneCache.state == 2)
        {
          // buildStrips gets the count that remainingStrips reports, so the track is finished in
          // one frame before the race starts.
          Globals.track.buildStrips(Globals.track.remainingStrips());
          Globals.session.startRace();
          Engine.phase = 9;
          ByteUtils.reset();
          Engine.startFadeIn(10, 0);
          return;
        }
        if (Engine.sceneCache.state == 6 && trackLoaded)
        {
          // Here only one strip is built per frame, which spreads the track work over the load.
          Globals.track.buildStrips(1);
        }
        return;
      }
      case 14:
      {
        // Waits for the menuIds load started in phase 7 to finish before fading into the menu.
        if (Engine.sceneCache.state != 2)
        {
          return;
        }
        Engine.phase = 8;
        ByteUtils.reset();
        Engine.startFadeIn(0x10, 0);
        return;
      }
      case 15:
      {
        // Waits until the fade-out that followed the sound prompt has ended.
        if (Engine.isFading())
        {
          return;
        }
        Globals.screen.showHint(345);
        Engine.startFadeIn(0x10, 0);
        // The mainIds load starts here; phase 5 polls it until the cache reports state 2.
        Engine.sceneCache.startLoad(mainIds);
        Engine.flushPending = true;
        next = 5;
        break;
      }
      // Phases 3, 4 and 6 have no case here; paintScene advances them.
      default:
      {
        return;
      }
    }
    // Reached only from the break paths: 0 to 2, 5 to 6, 12 to 1 and 15 to 5.
    Engine.phase = next;
  }

  /**
   * Draws the current phase and, for phases 3, 4 and 6, also moves the phase on from what the
   * prompt or fade returns, so those phases advance only when a paint happens.
   */
  public final void paintScene (Graphics g)
  {
    int choice;
    switch (Engine.phase)
    {
      // Nothing is drawn while shutting down.
      case 1:
      {
        return;
      }
      case 3:
      {
        // A negative result means no choice yet. The choice goes into both settings slots, and
        // settings[1] later controls music and sound.
        if ((choice = Globals.screen .drawSoundPrompt(g, Engine.keys)) >= 0)
        {
          Globals.settings[0] = choice;
          Globals.settings[1] = choice;
          Engine.phase = 15;
          Engine.startFadeOut ((0x10), 0);
          return;
        }
        break;
      }
      case 4:
      {
        // Result 0 leads to shutdown, result 1 returns to the sound prompt in phase 3 with a flush
        // requested, and any other value keeps phase 4 for the next paint.
        switch (Globals.screen.drawExitPrompt(g, 1, Engine.keys))
        {
          case 0:
          {
            Engine.phase = 1;
            return;
          }
          case 1:
          {
            Engine.phase = 3;
            Engine.flushPending = true;
            return;
          }
          default:
          {
            return;
          }
        }
      }
      // All three phases wait on a cache load in step, so they share one splash screen showing the
      // cache's load progress.
      case 5:
      case 13:
      case 14:
      {
        Image splash = Engine.sceneCache.getImage(19366143110183L);
        Globals.screen.drawSplash (g, splash, Engine.sceneCache.getProgress());
        return;
      }
      case 6:
      {
        Image img = Engine.sceneCache.getImage(logoIds [logoIndex]);
        // Each logo fades for 25 units in its own color. After the last one all logos
        // are released and phase 7 begins.
        if (Globals.screen.drawFade(g, img, logoColors [logoIndex], 25))
        {
          // The pre-increment counts the logo just finished: after the third fade logoIndex
          // reaches 3, which equals logoIds.length.
          if (++logoIndex == logoIds .length)
          {
            Engine.sceneCache.releaseAll(logoIds);
            Engine.flushPending = true;
            Engine.phase = 7;
            logoIndex = 0;
          }
        }
        break;
      }
      case 7:
      {
        Image splash = Engine.sceneCache.getImage(19366143110183L);
        Image bottom = Engine.sceneCache.getImage(58827341319780L);
        g.setColor(0);
        g.fillRect(0, 0, Engine.screenWidth, Engine.screenHeight);
        // The bottom image sits flush with the screen bottom, and the other image is centred in
        // the space above it. Example: height 208 and a bottom image of 48 give bottomY = 160, so a
        // 48-tall image is drawn at y = (160 - 48) >> 1 = 56.
        int bottomY = Engine.screenHeight - bottom.getHeight () ;
        g.drawImage(splash, (Engine.screenWidth - splash.getWidth()) >> 1, (bottomY - splash.getHeight ()) >> 1, (0 ));
        g.drawImage(bottom, 0, bottomY, (0 ));
        GameCanvas gs = Globals.screen;
        // Text 8 is drawn in the current text style at the screen's origin, over the two images.
        GameCanvas.fonts [GameCanvas.textStyle] .drawString(g, gs .originX(), gs .originY(), GameCanvas.texts [8] .chars);
        return;
      }
      // The menu and both dialogs share one overlay, and step handles their input.
      case 8:
      case 10:
      case 11:
        Globals.screen.drawOverlay(g);
        return;
      case 9:
      {
        // The 3D scene is rendered first so the HUD is drawn over it.
        Globals.renderer .render( g, Globals.sceneRoot );
        Globals.screen.drawHud(g);
        return;
      }
      case 12:
      {
        Globals.screen.drawScreen(g);
        return;
      }
      default:
        break;
    }
  }

  /**
   * Uses the camera's getAngle value as the crop x, with the crop size fixed at 176 by 208.
   * background must already be set by loadBackground, because this runs on every tick.
   */
  private void updateCrop ()
  {
    background .setCrop(chaseCamera.getAngle(), 0, 176, 208 );
  }

  /**
   * Builds a new Background from texture 0 of the given appearance and attaches it to
   * Globals.sceneRoot, which initGame must already have created. Each call replaces the static
   * background that updateCrop reads.
   */
  public static void loadBackground (long appearanceId)
  {
    background = new Background();
    Image2D image;
    // A null image leaves a flat-colour background; the same colour is also set behind the image
    // when there is one.
    if ((image = Engine.sceneCache.getAppearance(appearanceId).getTexture(0 ).getImage()) != null)
    {
      background.setImage(image);
      background.setColor(0x3D4219);
      // In M3G, 33 is REPEAT and 32 is BORDER, so the image tiles horizontally and is bordered
      // vertically, and the crop x set by updateCrop can run past the image width and wrap.
      background.setImageMode(33, 32);
      // The crop keeps its current position and takes a 256 by 128 area; updateCrop later changes
      // it to 176 by 208.
      background .setCrop(background.getCropX(), background.getCropY(), 256, 128 );
    }
    else
    {
      background.setColor(0x3D4219);
    }
    Globals.sceneRoot.setBackground(background);
  }
}
