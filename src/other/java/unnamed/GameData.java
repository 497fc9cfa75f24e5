/*
 * Static state shared across the program: references to shared objects such as the actor list and
 * the collision group, timing values, and constant tables for tracks and cards. Other classes read
 * these fields directly; for example, CollisionGroup.updateAll reads deltaTime and ObjectUpdater
 * fetches karts through collisions, so those fields must be assigned before such calls run.
 */
package unnamed;

public final class GameData
{
    public static LevelData levelData;
    public static GameScreen screen;
    public static ActorList actors;
    public static Rect rect;
    public static RenderLayer renderLayer;
    public static AudioPlayer audio;
    /**
     * ObjectUpdater.applyTarget fetches karts from here. As a static reference it is null until
     * assigned, so that call needs this set first.
     */
    public static CollisionGroup collisions;
    public static Stage stage;
    public static ChannelPool channels;
    public static PuzzleState puzzle;
    public static long timeStamp;
    public static long timeMark;
    public static long timeBase;
    public static long timeLast;
    public static long timeNow;
    public static int mode;
    /**
     * Read once per CollisionGroup.updateAll pass and passed unchanged to every kart's update; it
     * is 0 until assigned.
     */
    public static float deltaTime;
    public static int[] slotBuffer;
    
    /**
     * Literal long constants in a non-final field, so the array itself can be replaced. Entries
     * 28..31 equal entries 36..39.
     */
    public static long[] trackPosTable = new long[] {
        124540592756098L, 124600723221763L, 124660853687428L, 124720985076614L,
        125019039287008L, 125079169752673L, 125139301141859L, 125199434378087L,
        124778557844192L, 124838690156899L, 124898821546085L, 124958953858792L,
        125501874199412L, 125562004665077L, 125622139748347L, 125682294225558L,
        125259369603940L, 125319525004672L, 125379657317379L, 125439788706565L,
        126234560396673L, 126299035699768L, 125983703942044L, 126043860266297L,
        126108285699258L, 126172737914328L, 126944323376683L, 126751045230758L,
        126815472510761L, 126879897943722L, 125739693896955L, 125859976069268L,
        125920139781689L, 125799845603603L, 126622905674908L, 126429603517437L,
        126365148531804L, 126687354195894L, 125739693896955L, 125859976069268L,
        125920139781689L, 125799845603603L, 126558479318426L, 126429603517437L,
        126494052961944L, 126687354195894L, 127010269592683L, 127074696872686L,
        127139122305647L, 127203547738608L, 127265335124964L, 127329780875387L,
        127394207231869L, 127458633588351L, 127522125932705L, 127586551365666L,
        127650976798627L, 127715402231588L
    };
    
    /**
     * Has the same length as trackPosTable and the same repeat, with entries 28..31 equal to
     * entries 36..39.
     */
    public static long[] trackRotTable = new long[] {
        127783790238445L, 127848215671406L, 127912641104367L, 127977067460849L,
        128295365641419L, 128359791074380L, 128424217430862L, 128488645634386L,
        128037321468107L, 128101748748110L, 128166175104592L, 128230602384595L,
        128814304833375L, 128878730266336L, 128943160316902L, 129007609761409L,
        128555191503311L, 128619641871339L, 128684069151342L, 128748495507824L,
        129583467022060L, 129647942325155L, 129329929327751L, 129394380619300L,
        129458806052261L, 129523258267331L, 130293267507606L, 130099989361681L,
        130164416641684L, 130228842074645L, 129069267120486L, 129198139227391L,
        129262597907108L, 129133713794430L, 129970198572679L, 129776896415208L,
        129712441429575L, 130034647093665L, 129069267120486L, 129198139227391L,
        129262597907108L, 129133713794430L, 129905772216197L, 129776896415208L,
        129841345859715L, 130034647093665L, 130357211528406L, 130421638808409L,
        130486064241370L, 130550489674331L, 130614740462671L, 130679186213094L,
        130743612569576L, 130808038926058L, 130874894301324L, 130939319734285L,
        131003745167246L, 131068170600207L
    };
    
    /**
     * A final alias to the array trackPosTable held at class initialization. Element writes show
     * through both names, but assigning a new array to trackPosTable later leaves this one
     * pointing at the old array.
     */
    public static final long[] trackPosTableRef = GameData.trackPosTable;
    
    /**
     * Entries 0 and 2 hold the same value, as do entries 1 and 4.
     */
    public static final long[] cardSpecTable = new long[] {
        692328954039413L, 692392101256650L, 692328954039413L, 692523504173482L,
        692392101256650L, 692587974808007L, 692652226619020L, 692458801861603L
    };

    public static final long[] cardStatTable = { 
        559750761009805L, 545347083416065L, 579760537231788L, 554648824253973L,
        576749067403318L, 546675262785047L, 571900750481392L, 552561888489841L, 
        542536816188489L, 572871023859728L, 563232836045261L, 564971109370971L, 
        570988785144973L, 582016469258672L, 566557523059787L, 568435011838175L,
        553685350938864L, 569249519293175L, 543918182332487L, 556995988006326L,
        576089250970535L, 547692778110021L, 567520517536437L, 582982818405242L,
        574864441040468L, 577869286850975L, 558629751141608L, 585598589126202L,
        587234466337038L, 555667694633382L, 549897075462809L, 561337518778550L
    };

    /**
     * A mutable array of four ids, the same length as cardNames.
     */
    public static int[] slotIds = { 4, 5, 6, 7 };
    
    public static String[] cardNames = { "TOCARD3_WTR", "TOCARD3_PRO", "TOCARD3_FRE", "TOCARD3_SET" };
    
    
	/**
	 * Twelve rows of 21 floats. Counting from 0, the rows vary only in column 9 and columns 17 to
	 * 20, with row 8 also differing in columns 4 to 8. Rows 1 and 2, rows 3 to 7, and rows 10 and
	 * 11 are identical.
	 */
	public static float[][] cardValues = {
            {
                1.0f, 6.0f, 1.0f, 5.5f, 3.5f, 2.5f, 2.0f, 1.8f, 1.5f, 
                1.34f, 3.6f, 0.387f, 3.0f, 0.5f, 800.0f, 30.0f, 1500.0f, 146.0f,
            24.0f, 10.0f, 17.0f},
            {
                1.0f, 6.0f, 1.0f, 5.5f, 3.5f, 2.5f, 2.0f, 1.8f, 1.5f, 
                1.3f, 3.6f, 0.387f, 3.0f, 0.5f, 800.0f, 30.0f, 1500.0f, 150.0f, 21.5f,
            9.5f, 16.0f},
            {
                1.0f, 6.0f, 1.0f, 5.5f, 3.5f, 2.5f, 2.0f, 1.8f, 1.5f, 
                1.3f, 3.6f, 0.387f, 3.0f, 0.5f, 800.0f, 30.0f, 1500.0f, 150.0f, 21.5f,
            9.5f, 16.0f},
            {
                1.0f, 6.0f, 1.0f, 5.5f, 3.5f, 2.5f, 2.0f, 1.8f, 1.5f, 
                1.05f, 3.6f, 0.387f, 3.0f, 0.5f, 800.0f, 30.0f, 1500.0f, 185.0f,
            28.0f, 11.5f, 16.0f},
            {
                1.0f, 6.0f, 1.0f, 5.5f, 3.5f, 2.5f, 2.0f, 1.8f, 1.5f, 
                1.05f, 3.6f, 0.387f, 3.0f, 0.5f, 800.0f, 30.0f, 1500.0f, 185.0f,
            28.0f, 11.5f, 16.0f},
            {
                1.0f, 6.0f, 1.0f, 5.5f, 3.5f, 2.5f, 2.0f, 1.8f, 1.5f, 
                1.05f, 3.6f, 0.387f, 3.0f, 0.5f, 800.0f, 30.0f, 1500.0f, 185.0f,
            28.0f, 11.5f, 16.0f},
            {
                1.0f, 6.0f, 1.0f, 5.5f, 3.5f, 2.5f, 2.0f, 1.8f, 1.5f, 
                1.05f, 3.6f, 0.387f, 3.0f, 0.5f, 800.0f, 30.0f, 1500.0f, 185.0f,
            28.0f, 11.5f, 16.0f},
            {
                1.0f, 6.0f, 1.0f, 5.5f, 3.5f, 2.5f, 2.0f, 1.8f, 1.5f, 
                1.05f, 3.6f, 0.387f, 3.0f, 0.5f, 800.0f, 30.0f, 1500.0f, 185.0f,
            28.0f, 11.5f, 16.0f},
            {
                1.0f, 6.0f, 1.0f, 5.5f, 4.5f, 4.0f, 3.5f, 3.0f, 2.5f, 
                1.6f, 3.6f, 0.387f, 3.0f, 0.5f, 800.0f, 30.0f, 1500.0f, 120.0f,
            27.5f, 12.0f, 25.0f},
            {
                1.0f, 6.0f, 1.0f, 5.5f, 3.5f, 2.5f, 2.0f, 1.8f, 1.5f, 
                1.18f, 3.6f, 0.387f, 3.0f, 0.5f, 800.0f, 30.0f, 1500.0f, 164.0f,
            30.5f, 11.5f, 17.0f},
            {
                1.0f, 6.0f, 1.0f, 5.5f, 3.5f, 2.5f, 2.0f, 1.8f, 1.5f, 
                1.18f, 3.6f, 0.387f, 3.0f, 0.5f, 800.0f, 30.0f, 1500.0f, 164.0f,
            27.5f, 11.5f, 15.0f},
            {
                1.0f, 6.0f, 1.0f, 5.5f, 3.5f, 2.5f, 2.0f, 1.8f, 1.5f, 
                1.18f, 3.6f, 0.387f, 3.0f, 0.5f, 800.0f, 30.0f, 1500.0f, 164.0f,
            27.5f, 11.5f, 15.0f}
    };
}
