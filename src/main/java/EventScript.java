/*
 * Runs one event script: header lines set its trigger and id, statement lines become a tree of
 * Vectors, and each tick the tree advances through commands that change scene, NPC, battle, item
 * and UI state held in other classes. Callers feed every line through parseLine, then call
 * parseScript once, then drive the script with step, stepDirect or isDone each tick. runTree walks
 * the tree and hands plain statements to execCommand. A statement is marked finished, and its
 * parent advanced, only when branchTo is called with its label path, either at the end of
 * execCommand or later by whoever was handed this script and the label. Conditions and values
 * inside statements are parsed by recursive string evaluators that share static scratch flags and
 * read global game state.
 */
import java.util.Vector;

/**
 * Instance fields describe one script's trigger and tree; the static fields (waitFrames,
 * lastCommand, the saved scene state, gameOverPending and the two negation flags) are shared by
 * every script.
 */
public class EventScript
{
    
    
    
    /**
     * An if node runs the statement after its opener when the condition holds, otherwise the
     * statement after its first direct else, or it ends at endIf when there is none; running into
     * the else from the true part skips to endIf.
     */
    static final String IF_TAG = "if";
    static final String ELSE_TAG = "else";
    static final String END_IF_TAG = "endIf";
    
    
    
    /**
     * A sync block becomes a mode 0 node: runTree visits all its body children on every tick, and
     * the node ends once each of them has ended.
     */
    static final String SYNC_TAG = "sync";
    static final String END_SYNC_TAG = "endSync";
    
    
    
    /**
     * A loop node re-tests its condition at the opener each time endLoop sends the index back to
     * 3; a false test jumps to endLoop and ends the node.
     */
    static final String LOOP_TAG = "loop";
    static final String END_LOOP_TAG = "endLoop";
    
    
    
    /**
     * Statement states: ready means not yet started, go means execCommand has started it and will
     * skip it from then on, and "end" marks it finished; nodes use only ready and "end".
     */
    static final String READY_TAG = "ready";
    static final String GO_TAG = "go";
    
    
    /**
     * State value for a finished statement or node; the tree code compares against the literal
     * "end", so the two have to agree.
     */
    static final String END_TAG = "end";
    
    
    static final int STATE_IDLE = 0;
    static final int STATE_ACTIVE = 1;
    
    
    Npc scriptHost;
    
    
    /**
     * Root node built by parseScript (mode 1, no opener line); it stays an empty Vector until
     * parseScript succeeds.
     */
    private Vector scriptTree;
    
    
    public String scriptType;
    /**
     * Index into SceneLoader.flagBuffer: a nonzero entry there stops the script; a negative id has
     * no flag, so the script resets and can fire again each time it ends.
     */
    public int scriptId;
    
    
    /**
     * Shared frame count written by "wait" (its second argument) and by "shake"; this class only
     * writes it.
     */
    static int waitFrames;
    
    /**
     * Trigger kinds chosen by parseCondition; KIND_UNSET comes from an unknown condition type and
     * matches no case in checkAreaHit, so it never sets blocked.
     */
    public static final int KIND_UNSET = -1;
    public static final int KIND_AREA = 0;
    public static final int KIND_SPRITE = 1;
    public static final int KIND_NULL = 2;
    public static final int KIND_NEXT_AREA = 3;
    
    private int areaKind;
    /**
     * NPC slots listed by a sprite condition, each tested against the probe point in checkAreaHit.
     */
    private int[] spriteIndexes;
    /**
     * Four values from an area or nextArea condition, the first lowered by one, passed after the
     * probe point to Painter.overlaps.
     */
    private int[] areaBounds;
    
    /**
     * True while the script is running its tree; set by checkAreaHit, cleared when the root ends
     * or a complete command stores a positive code.
     */
    boolean blocked;
    /**
     * Starts true so a player already overlapping the area when the script loads must first leave
     * it before the area can fire; re-armed after each trigger without keyOk.
     */
    boolean pendingCheck;
    /**
     * When true, an area trigger also needs GameCanvas.anyKeyHeld and the probe point moves ahead
     * of the player; a sprite condition resets it to false.
     */
    public boolean keyOk;
    
    /**
     * Statement text collected by parseLine; parseScript copies it and sets it to null, so every
     * statement must arrive before parseScript runs.
     */
    Vector lines;
    
    
    
    /**
     * Text of the statement execCommand most recently started, in any script; it starts as "null".
     */
    static String lastCommand = "null";
    
    
    /**
     * Scene change stored by setScene and applied by restoreState when a complete command runs;
     * hasSavedState gates that.
     */
    static int savedSceneId; 
    static int savedX; 
    static int savedY; 
    static int savedDirection;
    static boolean hasSavedState;
    static boolean savedVisible;
    
    
    /**
     * Set by breakBattle through flagGameOver and cleared by the next complete command.
     */
    static boolean gameOverPending;
    
    
    
    /**
     * Output of stripParens: true when an odd number of '!' precede a group wrapping the whole
     * text; evalCondition copies it at once because its recursive calls overwrite it.
     */
    private static boolean negated = false;
    
    /**
     * Output of stripCaret, true when the text starts with one or more '^'; evalExpr copies it
     * before recursing.
     */
    private static boolean caretNegated = false;
    
    /**
     * Leaves scriptTree empty; parseLine and then parseScript must run before the script can be
     * stepped.
     */
    public EventScript()
    {
        this.scriptTree = new Vector();
        this.pendingCheck = true;
        this.lines = null;
        this.lines = new Vector();
    }
    /**
     * Turns the buffered statement lines into the tree; with no statements it prints an error and
     * leaves the tree empty.
     */
    public void parseScript()
    {
        if (this.lines.size() == 0) {
            System.out.println("script error!!!");
            return;
        }
        String[] scriptLines = new String[this.lines.size()];
        this.lines.copyInto(scriptLines);
        // The buffer is emptied and dropped once the array copy exists; from here on only the tree
        // holds the statements.
        this.lines.removeAllElements();
        this.lines = null;
        // The root uses mode 1 (one statement after another) and an empty label, so its children
        // are labelled "|3", "|4" and so on.
        this.scriptTree = buildTree(scriptLines, 0, scriptLines.length, "", 1);
    }
    /**
     * Hook called by parseLine with each statement's text just before it is buffered; it does
     * nothing in this class.
     */
    public void onLine(String line)
    {
    }
    /**
     * Per-tick entry for a triggered script: the trigger is tested only while not already running,
     * one tick of the tree runs, and a finished tree is rewound when no completion flag was
     * stored.
     */
    public void step()
    {
        // A nonzero completion flag, written by a complete command, disables the script while it
        // stays set.
        if (this.scriptId >= 0 && SceneLoader.flagBuffer[this.scriptId] != 0) {
            return;
        }
        // While blocked the trigger is not re-tested, so a running script keeps going even after
        // the player leaves the area.
        if (!this.blocked) {
            checkAreaHit();
        }
        if (this.blocked) {
            runTree(this.scriptTree);
            // The root state becomes "end" only through resolveBranch, once its last child has
            // ended.
            if (((String)this.scriptTree.elementAt(1)).equals("end")) {
                this.blocked = false;
                // resetTree returns every node and statement to ready so the same script can fire
                // again; with a flag set the tree is left ended and the check at the top skips it.
                if (this.scriptId < 0 || SceneLoader.flagBuffer[this.scriptId] == 0) {
                    resetTree(this.scriptTree);
                    return;
                }
            }
        }
    }
    /**
     * Same as step but runs the tree on every call without testing the trigger.
     */
    public void stepDirect()
    {
        if (this.scriptId >= 0 && SceneLoader.flagBuffer[this.scriptId] != 0) {
            return;
        }
        runTree(this.scriptTree);
        if (((String)this.scriptTree.elementAt(1)).equals("end")) {
            this.blocked = false;
            if (this.scriptId < 0 || SceneLoader.flagBuffer[this.scriptId] == 0) {
                resetTree(this.scriptTree);
                return;
            }
        }
    }
    /**
     * Parses "kind,arg,..." from the condition header into areaKind and its data. The text after
     * the first space is used, or all of it when there is none, so "area,5,16,32,48" gives
     * areaBounds {4,16,32,48}.
     */
    private void parseCondition(String conditionExpr)
    {
        String[] params = split(conditionExpr.substring(conditionExpr.indexOf(' ') + 1, conditionExpr.length()), ",");
        String condType = params[0];
        if (condType.equals("area")) {
            this.areaKind = KIND_AREA;
            this.areaBounds = new int[] { parseInt(params[1]) - 1, parseInt(params[2]), parseInt(params[3]), parseInt(params[4]) };
        }
        else if (condType.equals("nextArea")) {
            this.areaKind = KIND_NEXT_AREA;
            this.areaBounds = new int[] { parseInt(params[1]) - 1, parseInt(params[2]), parseInt(params[3]), parseInt(params[4]) };
        }
        else if (condType.equals("sprite")) {
            // Every remaining parameter is one NPC slot: "sprite,3,7" gives {3,7}.
            this.spriteIndexes = new int[params.length - 1];
            for (int i = 0; i < this.spriteIndexes.length; i++)
                this.spriteIndexes[i] = parseInt(params[i + 1]);
            this.areaKind = KIND_SPRITE;
            // keyOk is cleared here, so a keyOK header placed before a sprite condition line is
            // overridden.
            this.keyOk = false;
            return;
        }
        else if (condType.equals("null")) {
			// A null condition sets blocked on every tick where SceneLoader.ready is set and the
			// player is aligned.
			this.areaKind = KIND_NULL;
		} else {
			this.areaKind = KIND_UNSET;
		}
    }
    /**
     * Sets blocked when the trigger condition is met this tick. It only acts while
     * SceneLoader.ready is set and the player's position equals its tileX and tileY + 1.
     */
    private void checkAreaHit()
    {
        if (!SceneLoader.ready)
            return;
        int hitX = GameWorld.npcs[GameWorld.playerIndex].tileX;
        int hitY = GameWorld.npcs[GameWorld.playerIndex].tileY;
        if (GameWorld.npcs[GameWorld.playerIndex].posX != hitX || GameWorld.npcs[GameWorld.playerIndex].posY != hitY + 1)
            return;
        // Sprite and nextArea conditions, and any script with keyOk, test a point shifted by
        // facing instead of the player's own tile: for a tile at (32,64) the probe is (40,40)
        // facing up, (56,56) facing right, (40,72) facing down and (24,56) facing left. Other
        // facing values leave the point unchanged.
        if (this.areaKind == KIND_SPRITE || this.areaKind == KIND_NEXT_AREA || this.keyOk) {
            // probe the tile in front of the player
            switch (GameWorld.npcs[GameWorld.playerIndex].facing) {
                case Npc.FACING_UP:
                    hitX += 8;
                    hitY -= 24;
                    break;
                case Npc.FACING_RIGHT:
                    hitX += 24;
                    hitY -= 8;
                    break;
                case Npc.FACING_DOWN:
                    hitX += 8;
                    hitY += 8;
                    break;
                case Npc.FACING_LEFT:
                    hitX -= 8;
                    hitY -= 8;
                    break;
            }
        }
        switch (this.areaKind) {
            case KIND_AREA:
            case KIND_NEXT_AREA:
                // While pendingCheck is set the area cannot fire; the flag clears on the first
                // tick the probe is outside the area.
                if (this.pendingCheck) {
                    if (!Painter.overlaps(hitX, hitY, 0, 0, this.areaBounds[0], this.areaBounds[1], this.areaBounds[2], this.areaBounds[3]))
                        this.pendingCheck = false;
                    // GameWorld.resetNpc0 runs and guideActive clears on every pending tick,
                    // whether or not the point overlaps.
                    GameWorld.resetNpc0();
                    GameWorld.guideActive = false;
                }
                else if (Painter.overlaps(hitX, hitY, 0, 0, this.areaBounds[0], this.areaBounds[1], this.areaBounds[2], this.areaBounds[3])) {
                    GameWorld.resetNpc0();
                    GameWorld.guideActive = false;
                    // Without keyOk the trigger fires at once and re-arms pendingCheck, so the
                    // player must leave and re-enter to fire it again; with keyOk it fires only on
                    // a tick where a key is held and stays armed while the player stays.
                    if (!this.keyOk) {
                        this.pendingCheck = true;
                        this.blocked = true;
                    }
                    else if (GameCanvas.anyKeyHeld)
                        this.blocked = true;
                }
                break;
            case KIND_SPRITE:
                if (this.spriteIndexes == null)
                    return;
                // Sprite triggers need a held key, so walking up to a listed NPC alone does
                // nothing.
                if (!GameCanvas.anyKeyHeld)
                    return;
                for (int i = 0; i < this.spriteIndexes.length; i++) {
                    // Hidden NPCs are skipped; the probe is tested against each listed NPC's
                    // position with size arguments 16 and 16.
                    if (!GameWorld.npcs[this.spriteIndexes[i]].visible || !Painter.overlaps(hitX, hitY, 0, 0, GameWorld.npcs[this.spriteIndexes[i]].posX, GameWorld.npcs[this.spriteIndexes[i]].posY, 16, 16))
                        continue;
                    // The first match wins: the player is idled and both it and the NPC are
                    // stopped, and an NPC of kind 50 also gets pending action 7, before the loop
                    // breaks.
                    this.blocked = true;
                    if (GameWorld.npcs[this.spriteIndexes[i]].kind == 50) {
                        GameWorld.npcs[this.spriteIndexes[i]].setPendingAction(7);
                    }
                    GameWorld.npcs[GameWorld.playerIndex].action = Npc.ACTION_IDLE;
                    GameWorld.npcs[GameWorld.playerIndex].stopped = true;
                    GameWorld.npcs[this.spriteIndexes[i]].stopped = true;
                    GameWorld.resetNpc0();
                    GameWorld.guideActive = false;
                    break;
                }
                break;
            case KIND_NULL:
                this.blocked = true;
                break;
        }
    }
    /**
     * Dispatches one raw line by its first space-separated word: headers set fields, and any line
     * whose first word contains a '.' is a statement. Header values are the second space-separated
     * token, so they cannot contain spaces; lines matching nothing are ignored.
     */
    public void parseLine(String line)
    {
        String firstWord = firstToken(line);
        if (firstWord.equals("type")) {
            this.scriptType = split(line, " ")[1].trim();
        }
        else if (firstWord.equals("id")) {
            this.scriptId = parseInt(split(line, " ")[1]);
        }
        else if (firstWord.equals("condition")) {
            parseCondition(split(line, " ")[1]);
        }
        else if (firstWord.equals("keyOK")) {
            this.keyOk = split(line, " ")[1].equals("true");
        }
        else if (firstWord.indexOf(".") != -1) {
            // For "12. move 1,40,60" the buffered text is "move 1,40,60"; a line whose text after
            // the first space trims to empty is dropped.
            String lineText = line.substring(line.indexOf(" ") + 1, line.length()).trim();
            if (!lineText.equals("")) {
                onLine(lineText);
                this.lines.addElement(lineText);
            }
        }
    }
    /**
     * Removes only ' ' characters; runTree applies it to loop and if conditions, which lets those
     * conditions be written with spaces.
     */
    private static String stripSpaces(String source)
    {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < source.length(); i++) {
            char ch = source.charAt(i);
            if (ch != ' ')
                buffer.append(ch);
        }
        return buffer.toString();
    }
    // Node layout: [0] mode ("0" runs children together, "1" one after another),
    // [1] state, [2] index of the current child; children start at index 3.
    private Vector buildTree(String[] lines, int startOffset, int endOffset, String label, int mode)
    {
        // The counter starts at 3 and rises with every element added, so each child's label ends
        // with its own index in this node: the path "|5|4" means child 5 of the root, then child 4
        // of that node.
        int labelCounter = 3;
        Vector node = new Vector();
        node.addElement("" + mode);
        node.addElement("ready");
        node.addElement("3");
        // Nested nodes keep their opener line (loop, if, "{" or sync) as the statement at index 3,
        // which runTree uses to test conditions; the root has none.
        if (startOffset > 0) {
            node.addElement(new String[] { lines[startOffset - 1], "ready", label + "|" + labelCounter++ });
        }
        // For a nested node the range ends one past the matching closer, so the closer becomes its
        // last child and reaching it ends the node.
        for (int i = startOffset; i < endOffset; i++) {
            String childLabel = label + "|" + labelCounter++;
            String openTag = firstToken(lines[i]);
            // Each block recurses on its body and moves i to its closer; only sync builds a mode 0
            // node.
            if (compareStrings(openTag, SYNC_TAG) == 0) {
                int endIndex = findMatchingEnd(lines, i, SYNC_TAG, END_SYNC_TAG);
                node.addElement(buildTree(lines, i + 1, endIndex + 1, childLabel, 0));
                i = endIndex;
            }
            else if (compareStrings(openTag, IF_TAG) == 0) {
                int endIndex = findMatchingEnd(lines, i, IF_TAG, END_IF_TAG);
                node.addElement(buildTree(lines, i + 1, endIndex + 1, childLabel, 1));
                i = endIndex;
            }
            else if (compareStrings(openTag, LOOP_TAG) == 0) {
                int endIndex = findMatchingEnd(lines, i, LOOP_TAG, END_LOOP_TAG);
                node.addElement(buildTree(lines, i + 1, endIndex + 1, childLabel, 1));
                i = endIndex;
            }
            else if (compareStrings(openTag, "{") == 0) {
                int endIndex = findMatchingEnd(lines, i, "{", "}");
                node.addElement(buildTree(lines, i + 1, endIndex + 1, childLabel, 1));
                i = endIndex;
            }
            else {
                // Any other line, including else and closers, becomes a statement array of text,
                // state and label.
                node.addElement(new String[] { lines[i], "ready", childLabel });
            }
        }
        return node;
    }
    /**
     * Finds the first direct child statement whose first word is else, starting at the opener's
     * index 3; an else of a nested if sits inside that if's own node and is not seen. Returns -1
     * when there is none.
     */
    private int findElse(Vector ifNode)
    {
        for (int i = 3; i < ifNode.size(); i++) {
            Object element = ifNode.elementAt(i);
            if (!(element instanceof Vector) && compareStrings(firstToken(((String[])element)[0]), "else") == 0) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Depth counts only this opener and closer pair: the opener at startIndex gives depth 1, and
     * the closer that brings it back to 0 is returned. Returns -1 when no closer balances it.
     */
    private int findMatchingEnd(String[] lines, int startIndex, String openTag, String closeTag)
    {
        int depth = 0;
        for (int i = startIndex; i < lines.length; i++) {
            String tag = firstToken(lines[i]);
            if (compareStrings(tag, openTag) == 0) {
                depth++;
                continue;
            }
            if (compareStrings(tag, closeTag) == 0 && --depth == 0) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Marks the statement at the label path as finished and advances every node on the way to it.
     * execCommand calls it for commands that finish at once; move, step, showAction, setFace and
     * setCamera instead pass this script and the label on to an NPC or the map view.
     */
    public void branchTo(String path)
    {
        resolveBranch(this.scriptTree, path);
    }
    /**
     * Walks one path segment per level and returns the node's new state, "end" or "ready", which
     * the parent uses to decide whether to advance. An empty node counts as ended.
     */
    private String resolveBranch(Vector node, String path)
    {
        if (node.size() <= 0)
            return "end";
        // Each path segment starts with '|': for "|5|4", pos is 5 here and "|4" is passed on to
        // the child.
        int nextSep = path.indexOf('|', 1);
        if (nextSep == -1)
            nextSep = path.length();
        int mode = parseInt((String)node.elementAt(0));
        int pos = parseInt(path.substring(1, nextSep));
        String state;
        switch (mode) {
            // Mode 0: the node stays ready while any body child (indexes 4 to size-2) is
            // unfinished; the child at pos is marked finished, or recursed into, during the same
            // scan.
            case 0:
                state = "end";
                for (int i = 4; i < node.size() - 1; i++) {
                    Object child = node.elementAt(i);
                    if (child instanceof Vector) {
                        Vector childVector = (Vector)child;
                        if (i == pos) {
                            if (!resolveBranch(childVector, path.substring(nextSep, path.length())).equals("end")) {
                                state = "ready";
                            }
                        }
                        else if (!((String)childVector.elementAt(1)).equals("end")) {
                            state = "ready";
                        }
                    }
                    else {
                        String[] statement = (String[])child;
                        if (i == pos)
                            statement[1] = "end";
                        if (!statement[1].equals("end")) {
                            state = "ready";
                        }
                    }
                }
                node.setElementAt(state, 1);
                return state;
            // Mode 1: only the child at pos is resolved; when it ends, the stored index rises by
            // one and the node ends if pos was its last child.
            case 1:
                Object child = node.elementAt(pos);
                if (child instanceof Vector) {
                    Vector childVector = (Vector)child;
                    if (resolveBranch(childVector, path.substring(nextSep, path.length())).equals("end")) {
                        node.setElementAt("" + (parseInt((String)node.elementAt(2)) + 1), 2);
                        if (pos == node.size() - 1) {
                            node.setElementAt("end", 1);
                            return "end";
                        }
                        return "ready";
                    }
                    return "ready";
                }
                else {
                    // A plain statement always ends when branched to, so the index moves on to the
                    // next child.
                    node.setElementAt("" + (parseInt((String)node.elementAt(2)) + 1), 2);
                    ((String[])node.elementAt(pos))[1] = "end";
                    if (pos == node.size() - 1) {
                        node.setElementAt("end", 1);
                        return "end";
                    }
                    return "ready";
                }
        }
        return "end";
    }
    /**
     * Runs one tick of a node: a mode 0 node visits every body child, a mode 1 node only its
     * current child. Control statements move the current index and recurse in the same tick, so a
     * false if or a finished loop skips ahead before anything else runs.
     */
    private void runTree(Vector node)
    {
        if (node.size() <= 0)
            return;
        String state = (String)node.elementAt(1);
        if (state.equals("end"))
            return;
        int mode = parseInt((String)node.elementAt(0));
        switch (mode) {
            case 0:
                // The opener at index 3 and the closer at the end are skipped, so a sync node ends
                // only when resolveBranch finds all its body children ended.
                for (int i = 4; i < node.size() - 1; i++) {
                    Object child = node.elementAt(i);
                    if (child instanceof Vector) {
                        runTree((Vector)child);
                    }
                    else {
                        execCommand((String[])child);
                    }
                }
                break;
            case 1:
                int index = parseInt((String)node.elementAt(2));
                Object child = node.elementAt(index);
                if (child instanceof Vector) {
                    runTree((Vector)child);
                }
                else {
                    String[] statement = (String[])child;
                    String tag = firstToken(statement[0]);
                    if (tag.equals(LOOP_TAG)) {
                        String expr = stripSpaces(argumentText(statement[0]));
                        boolean cond = evalCondition(expr);
                        if (cond) {
                            // resetTree rewinds every child and sets the index to 3 before it is
                            // moved to 4, so each pass starts with fresh statement states.
                            resetTree(node);
                            node.setElementAt("" + (index + 1), 2);
                            runTree(node);
                        }
                        else {
                            // The endLoop statement is branched to directly, which marks it
                            // finished, ends this node and advances the parent.
                            int ni = node.size() - 1;
                            node.setElementAt("" + ni, 2);
                            branchTo(((String[])node.elementAt(ni))[2]);
                        }
                    }
                    else if (tag.equals(IF_TAG)) {
                        // The argument text keeps its leading space; stripSpaces then removes
                        // every space, so " event[2] = 1" is parsed as "event[2]=1".
                        String arg = argumentText(statement[0]);
                        boolean cond = evalCondition(stripSpaces(arg));
                        int ni;
                        if (cond) {
                            ni = index + 1;
                        }
                        else {
                            // A false if jumps to the first statement after its else, or ends at
                            // endIf when there is no else.
                            int els = findElse(node);
                            if (els == -1) {
                                ni = node.size() - 1;
                                node.setElementAt("" + ni, 2);
                                branchTo(((String[])node.elementAt(ni))[2]);
                                break;
                            }
                            ni = els + 1;
                        }
                        node.setElementAt("" + ni, 2);
                        runTree(node);
                    }
                    else if (tag.equals(SYNC_TAG) || tag.equals("{")) {
                        node.setElementAt("" + (parseInt((String)node.elementAt(2)) + 1), 2);
                        runTree(node);
                    }
                    else if (tag.equals(ELSE_TAG)) {
                        int ni = node.size() - 1;
                        node.setElementAt("" + ni, 2);
                        branchTo(((String[])node.elementAt(ni))[2]);
                    }
                    else if (tag.equals(END_SYNC_TAG) || tag.equals("}") || tag.equals(END_IF_TAG)) {
                        node.setElementAt("" + (parseInt((String)node.elementAt(2)) + 1), 2);
                        branchTo(statement[2]);
                    }
                    else if (tag.equals(END_LOOP_TAG)) {
                        node.setElementAt("" + 3, 2);
                        runTree(node);
                    }
                    else {
                        execCommand(statement);
                    }
                }
                break;
        }
    }
    /**
     * Sets every node's state to ready and index to 3, and every statement's state to ready, all
     * the way down; modes are kept.
     */
    private void resetTree(Vector node)
    {
        for (int i = 0; i < node.size(); i++) {
            Object child = node.elementAt(i);
            switch (i) {
                case 0:
                    break;
                case 1:
                    node.setElementAt(READY_TAG, 1);
                    break;
                case 2:
                    node.setElementAt("3", 2);
                    break;
                default:
                    if (child instanceof Vector) {
                        resetTree((Vector)child);
                    }
                    else {
                        ((String[])child)[1] = READY_TAG;
                    }
                    break;
            }
        }
    }
    /**
     * Starts one statement: only a ready statement runs, and it is marked go first so later ticks
     * skip it while it waits. Arguments are the second space-separated token split on commas, so
     * an argument list cannot contain spaces; debug and aside take all text after the first space
     * instead. Commands that return early stay in go until branchTo is called with their label;
     * all others finish at the end.
     */
    private void execCommand(String[] statement)
    {
        if (statement[1].equals(READY_TAG)) {
            lastCommand = statement[0];
            statement[1] = GO_TAG;
            String name = firstToken(statement[0]);
            // ctrl sets SceneLoader.ready, which checkAreaHit needs before any trigger can fire.
            if (name.equals("ctrl")) {
                SceneLoader.ready = parseBool(split(statement[0], " ")[1]);
                clearWait();
            }
            else if (name.equals("set")) {
                // set target,expr: the target is temp or event[i], and the expression is evaluated
                // by evalExpr.
                String[] args = split(split(statement[0], " ")[1], ",");
                assign(args[0], args[1]);
            }
            else if (name.equals("setNpcInitPos")) {
                String[] args = split(split(statement[0], " ")[1], ",");
                // The slot number is the text between the first '[' and ']' of the first argument;
                // the next three arguments must be plain literals, since parseShort throws on
                // anything else.
                int openBracket = args[0].indexOf("[");
                int closeBracket = args[0].indexOf("]");
                int slotIndex = parseInt(args[0].substring(openBracket + 1, closeBracket));
                SceneLoader.slotTable[slotIndex][0] = parseShort(args[1]);
                SceneLoader.slotTable[slotIndex][1] = parseShort(args[2]);
                SceneLoader.slotTable[slotIndex][2] = parseShort(args[3]);
            }
            else if (name.equals("debug")) {
                // Takes all text after the first space, so the message may contain spaces and
                // commas.
                int spaceIndex = statement[0].indexOf(" ");
                String message = statement[0].substring(spaceIndex, statement[0].length()).trim();
                GameCanvas.startMessage(new String[] { expandText(message, true) });
            }
            else if (name.equals("complete")) {
                // complete n stores n, cut to a byte, as this script's flag; a nonzero flag makes
                // step and stepDirect skip the script, and a positive one also clears blocked.
                // With a negative id only the steps below run.
                int completeCode = parseInt(split(statement[0], " ")[1]);
                if (this.scriptId >= 0) {
                    SceneLoader.flagBuffer[this.scriptId] = (byte)completeCode;
                    if (completeCode > 0) {
                        this.blocked = false;
                    }
                }
                // A scene change queued by setScene is applied here, so setScene followed by
                // complete moves the player.
                if (hasSavedState) {
                    restoreState();
                }
                if (gameOverPending) {
                    gameOverPending = false;
                }
                GameWorld.clearNpcFlags();
            }
            else {
                // move slot,x,y: the NPC receives this script and the statement's label, and the
                // statement stays in go until that label is branched to.
                if (name.equals("move")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    int npcSlot = parseInt(args[0]);
                    int posX = parseInt(args[1]);
                    int posY = parseInt(args[2]);
                    GameWorld.npcs[npcSlot].attachScript(this, statement[2]);
                    GameWorld.npcs[npcSlot].moveTo(posX, posY);
                    return;
                }
                if (name.equals("wait")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    // Only the second argument is used.
                    waitFrames = parseInt(args[1]);
                }
                else if (name.equals("npcAppear")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    int npcSlot = parseInt(args[0]);
                    // The second argument is skipped; the fifth is a direction word read by
                    // Npc.parseDirection.
                    int posX = parseInt(args[2]);
                    int posY = parseInt(args[3]);
                    int direction = Npc.parseDirection(args[4]);
                    GameWorld.npcs[npcSlot].setPendingAction(Npc.ACTION_IDLE);
                    GameWorld.npcs[npcSlot].place(posX, posY, direction);
                }
                else if (name.equals("npcDisappear")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    int npcSlot = parseInt(args[0]);
                    GameWorld.npcs[npcSlot].hide();
                }
                else if (name.equals("setDir")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    int npcSlot = parseInt(args[0]);
                    int dir = Npc.parseDirection(args[1]);
                    GameWorld.npcs[npcSlot].setDirection(dir);
                }
                else if (name.equals("setFace")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    int npcSlot = parseInt(args[0]);
                    int face = parseInt(args[1]);
                    // Faces 0 to 6 start an effect and wait for the label; any other value does
                    // nothing and finishes at once.
                    if (face >= 0 && face <= 6) {
                        GameWorld.npcs[npcSlot].startEffect(face);
                        GameWorld.npcs[npcSlot].attachScript(this, statement[2]);
                        return;
                    }
                }
                else if (name.equals("step")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    int npcSlot = parseInt(args[0]);
                    boolean turnAround = parseBool(args[1]);
                    int count = parseInt(args[2]);
                    // step slot,turnAround,count,usePlayer: when the fourth argument is true the
                    // player, not the slot, waits and receives the label.
                    int targetSlot = parseBool(args[3]) ? GameWorld.playerIndex : npcSlot;
                    GameWorld.npcs[targetSlot].startWait(turnAround, count);
                    GameWorld.npcs[targetSlot].attachScript(this, statement[2]);
                    return;
                }
                else if (name.equals("showAction")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    int npcSlot = parseInt(args[0]);
                    byte action = (byte)parseInt(args[1]);
                    GameWorld.npcs[npcSlot].setCallbackAction(action);
                    GameWorld.npcs[npcSlot].attachScript(this, statement[2]);
                    return;
                }
                else if (name.equals("showText")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    int headId = parseInt(args[0]);
                    int position = parseInt(args[1]);
                    String title = args[2];
                    StringBuffer contentBuf = new StringBuffer();
                    // Arguments from the fourth on are the message; splitting cut it at commas, so
                    // they are put back. Pieces were trimmed and empty ones dropped, so "a,,b"
                    // comes back as "a,b".
                    for (int i = 3; i < args.length; i++) {
                        contentBuf.append(args[i]);
                        if (i != args.length - 1) {
                            contentBuf.append(",");
                        }
                    }
                    GameCanvas.openList((byte)headId, (byte)position, title, expandText(contentBuf.toString(), true), false);
                    clearWait();
                }
                else if (name.equals("showBattleText")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    int headId = parseInt(args[0]);
                    int position = parseInt(args[1]);
                    String title = args[2];
                    StringBuffer contentBuf = new StringBuffer();
                    for (int i = 3; i < args.length; i++) {
                        contentBuf.append(args[i]);
                        if (i != args.length - 1) {
                            contentBuf.append(",");
                        }
                    }
                    // Same as showText except the last flag is true and clearWait is not called.
                    GameCanvas.openList(headId, (byte)position, title, expandText(contentBuf.toString(), true), true);
                }
                else if (name.equals("showChoice")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    boolean countdown = parseBool(args[0]);
                    // The label uses unlabeled expansion, so a term such as "<temp>" is replaced;
                    // the choices are passed as written.
                    String label = expandText(args[1], false);
                    String[] choices = new String[args.length - 2];
                    for (int i = 0; i < choices.length; i++) {
                        choices[i] = args[i + 2];
                    }
                    GameWorld.showDialog(label, choices, countdown);
                    clearWait();
                }
                else if (name.equals("setScene")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    int sceneId = parseInt(args[0]);
                    int posX = parseInt(args[1]);
                    int posY = parseInt(args[2]);
                    int direction = Npc.parseDirection(args[3]);
                    boolean visible = parseBool(args[4]);
                    // Only stores the target; the scene changes when a later complete command runs
                    // restoreState.
                    saveState(sceneId, posX, posY, direction, visible);
                    clearWait();
                }
                else if (name.equals("setCamera")) {
                    // One argument makes that slot the player index with the camera unlocked; two
                    // lock the camera at that position. Either way the map view receives this
                    // script and label, and the statement waits.
                    GameWorld.cameraLocked = false;
                    String[] args = split(split(statement[0], " ")[1], ",");
                    if (args.length == 1) {
                        GameWorld.playerIndex = (byte)parseInt(args[0]);
                    }
                    else {
                        int camX = parseInt(args[0]);
                        int camY = parseInt(args[1]);
                        GameWorld.cameraPosX = camX;
                        GameWorld.cameraPosY = camY;
                        GameWorld.cameraLocked = true;
                    }
                    GameWorld.mapView.setCallback(this, statement[2]);
                    WorldMap.callbackPending = true;
                    clearWait();
                    return;
                }
                else if (name.equals("gameOver")) {
                    GameWorld.startGame();
                }
                else if (name.equals("showPoem")) {
                    WorldMap.showBanner = true;
                }
                else if (name.equals("setTeam")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    byte[] indices = new byte[args.length];
                    for (int i = 0; i < indices.length; i++) {
                        indices[i] = (byte)parseInt(args[i]);
                    }
                    // The first listed index becomes the player and partyLeader is set to 0.
                    GameWorld.partyIndices = indices;
                    GameWorld.partyLeader = 0;
                    GameWorld.playerIndex = indices[0];
                }
                else if (name.equals("initEmy")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    int enemyId = parseInt(args[0]);
                    int level = parseInt(args[1]);
                    String enemyName = args[2];
                    GameWorld.addEnemy(enemyId, level);
                    GameWorld.addEnemyName(enemyName);
                }
                else if (name.equals("setBattle")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    boolean noEscape = parseBool(args[0]);
                    boolean hideLevels = parseBool(args[1]);
                    // A third argument of "null" stores -1 as the pending item; otherwise its
                    // number is stored.
                    if (args[2].equals("null")) {
                        BattleScreen.pendingItem = -1;
                    }
                    else {
                        BattleScreen.pendingItem = (byte)parseInt(args[2]);
                    }
                    GameWorld.startBattle(noEscape, hideLevels);
                    clearWait();
                }
                else if (name.equals("breakBattle")) {
                    // breakBattle sets gameOverPending and outcome 1, which also makes the isWin
                    // condition true.
                    flagGameOver();
                }
                else if (name.equals("addLog")) {
                    GameCanvas.taskIndex = (short)parseInt(split(statement[0], " ")[1]);
                }
                else if (name.equals("delLog")) {
                    String key = split(statement[0], " ")[1];
                }
                else if (name.equals("changeSkill")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    args[0].equals("true");
                    int heroId = parseInt(args[1]);
                    int skillId = parseInt(args[2]);
                    GameWorld.addSkill(GameWorld.heroes[heroId], skillId);
                }
                else if (name.equals("changeEquip")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    if (args[0].equals("add")) {
                        int equipId = parseInt(args[1]);
                        parseInt(args[2]);
                        GameWorld.addBag(equipId);
                    }
                }
                else if (name.equals("changeItem")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    // Anything but "add" removes count of the item from the bag slot found for it
                    // and shows a message with the item's name and count.
                    boolean add = args[0].equals("add");
                    int itemId = parseInt(args[1]);
                    int count = parseInt(args[2]);
                    if (add) {
                        GameWorld.addItemToBag(itemId, count);
                    }
                    else {
                        GameWorld.reduceBag(GameWorld.findBagSlot(itemId), count, (byte)0, false);
                        GameCanvas.showMessage(new String[] { "失去" + GameWorld.items[itemId].name + "X" + count });
                    }
                }
                else if (name.equals("changeExp")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    if (args[0].equals("add")) {
                        int heroId = parseInt(args[1]);
                        int exp = parseInt(args[2]);
                        GameWorld.heroes[heroId].exp += exp;
                    }
                }
                else if (name.equals("changeMoney")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    boolean add = args[0].equals("add");
                    int amount = parseInt(args[1]);
                    // Anything but "add" subtracts by passing the negated amount.
                    GameWorld.addGold(add ? amount : -amount);
                }
                else if (name.equals("showEffect")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    int effectId = parseInt(args[0]);
                    int worldX = parseInt(args[1]);
                    int worldY = parseInt(args[2]);
                    int loop = parseInt(args[3]);
                    // The point moves half a tile right and up: with a tileWidth of 16, (100,200)
                    // becomes (108,192) and the last argument is 232. Any nonzero loop argument
                    // becomes 1.
                    worldX += WorldMap.tileWidth / 2;
                    worldY -= WorldMap.tileWidth / 2;
                    EffectRenderer.addEffect(worldX, worldY, effectId, (loop == 0) ? 0 : 1, worldY + 40);
                }
                else if (name.equals("random")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    // random target,a,b draws from randomRange, so the value lies from the smaller
                    // bound up to one below the larger, and stores it the same way as set.
                    int value = randomRange(parseInt(args[1]), parseInt(args[2]));
                    assign(args[0], value + "");
                }
                else if (name.equals("showCG")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    int cgId = parseInt(args[0]);
                    String param = args[1];
                    Painter.resetEffects(new int[0]);
                    WorldMap.cgIndex = (byte)cgId;
                    WorldMap.showingCg = true;
                }
                else if (name.equals("CGEnd")) {
                    WorldMap.showingCg = false;
                }
                else if (name.equals("aside")) {
                    int i = statement[0].indexOf(" ");
                    // Uses all text after the first space, expanded with labels and split by
                    // GameCanvas.splitText with 8.
                    GameCanvas.startMessage(GameCanvas.splitText(expandText(statement[0].substring(i, statement[0].length()).trim(), true), 8));
                }
                else if (name.equals("changeSpeed")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    int npcSlot = parseInt(args[0]);
                    int speed = parseInt(args[1]);
                    GameWorld.npcs[npcSlot].setSpeedIndex(speed);
                }
                else if (name.equals("changeFrequency")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    int npcSlot = parseInt(args[0]);
                    int freq = parseInt(args[1]);
                    GameWorld.npcs[npcSlot].setFrequencyIndex(freq);
                }
                else if (name.equals("buyItem")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    byte[] items = new byte[args.length];
                    for (int i = 0; i < args.length; i++) {
                        items[i] = (byte)parseInt(args[i]);
                    }
                    GameCanvas.instance.setShopItems(items);
                    GameCanvas.setState((byte)34);
                    GameCanvas.instance.itemCursor = 0;
                    clearWait();
                }
                else if (name.equals("sellItem")) {
                    GameCanvas.setState((byte)32);
                    GameCanvas.instance.itemCursor = 0;
                    clearWait();
                }
                else if (name.equals("rest")) {
                    // no effect
                }
                else if (name.equals("save")) {
                    GameCanvas.setState((byte)11);
                }
                else if (name.equals("action")) {
                    // no effect
                }
                else if (name.equals("changeLevel")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    int heroId = parseInt(args[0]);
                    int level = parseInt(args[1]);
                    GameWorld.heroes[heroId].level = (byte)level;
                }
                else if (name.equals("changeBGM")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    int trackId = parseInt(args[0]);
                    int loops = parseInt(args[1]);
                    // Zero loops releases the player instead of starting a track.
                    if (loops == 0) {
                        Controller.release();
                    }
                    else {
                        Controller.play(trackId, loops);
                    }
                }
                else if (name.equals("randomEquip")) {
                    // no effect
                }
                else if (name.equals("randomItem")) {
                    // no effect
                }
                else if (name.equals("chargePoint")) {
                    int i = parseInt(split(statement[0], " ")[1]);
                    if (GameCanvas.saveBuffer[0] == 0) {
                        GameCanvas.selectItem(0);
                    }
                }
                else if (name.equals("showGame")) {
                    GameWorld.showMap = parseBool(split(statement[0], " ")[1]);
                }
                else if (name.equals("screenFlash")) {
                    GameWorld.showWipe = parseBool(split(statement[0], " ")[1]);
                }
                else if (name.equals("setStatus")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    int npcSlot = parseInt(args[0]);
                    byte action = (byte)parseInt(args[1]);
                    GameWorld.npcs[npcSlot].setPendingAction(action);
                }
                else if (name.equals("changeBomb")) {
                    // changeBomb true turns inBattle off and false turns it on.
                    GameWorld.inBattle = !parseBool(split(statement[0], " ")[1]);
                }
                else if (name.equals("screenWhite")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    int count = parseInt(args[0]);
                    int color = parseInt(args[1]);
                    // A color argument of 0 selects the first constant; any other value selects
                    // the second.
                    color = (color == 0) ? 16777215 : 16711680;
                    GameWorld.setFlash(count, color);
                }
                else if (name.equals("setPricePro")) {
                    GameCanvas.priceScale = parseInt(split(statement[0], " ")[1]);
                }
                else if (name.equals("shake")) {
                    int i = parseInt(split(statement[0], " ")[1]);
                    // -1 sets shakeFrames to a fixed large count and leaves waitFrames alone; any
                    // other count sets both.
                    if (i != -1) {
                        GameWorld.shakeFrames = i;
                        waitFrames = i;
                    }
                    else {
                        GameWorld.shakeFrames = 99999999;
                    }
                }
                else if (name.equals("stopBattle")) {
                    BattleScreen.paused = parseBool(split(statement[0], " ")[1]);
                }
                else if (name.equals("fullHp")) {
                    GameWorld.syncHeroStats();
                }
                else if (name.equals("shopMax")) {
                    GameCanvas.difficulty = (byte)parseInt(split(statement[0], " ")[1]);
                }
                else if (name.equals("setSpriteIndex")) {
                    GameWorld.playerIndex = (byte)parseInt(split(statement[0], " ")[1]);
                }
                else if (name.equals("setFunctionMax")) {
                    GameCanvas.functionMax = (byte)parseInt(split(statement[0], " ")[1]);
                }
                else if (name.equals("getMix")) {
                    int i = parseInt(split(statement[0], " ")[1]);
                    // Marks recipe i in GameWorld.flags and announces the first item of
                    // EffectData.recipes[i].
                    GameWorld.flags[i] = 1;
                    GameCanvas.startMessage(new String[] { "获得配方：" + GameWorld.items[EffectData.recipes[i][0]].name });
                }
                else if (name.equals("equipUp")) {
                    GameWorld.heroes[0].equipSlots[0][1]++;
                    GameWorld.heroes[0].equipSlots[1][1]++;
                    GameWorld.heroes[0].equipSlots[2][1]++;
                    GameWorld.heroes[0].recalcStats();
                }
                else if (name.equals("setGameState")) {
                    GameCanvas.setState((byte)parseInt(split(statement[0], " ")[1]));
                }
                else if (name.equals("isSuperBomb")) {
                    GameWorld.eliteBattle = parseBool(split(statement[0], " ")[1]);
                }
                else if (name.equals("checkOwn")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    // Stores GameWorld.countBag of the two arguments in temp, where conditions can
                    // read it.
                    SceneLoader.temp = GameWorld.countBag(parseInt(args[0]), parseInt(args[1]));
                }
                else if (name.equals("checkMoney")) {
                    // checkMoney stores 40 times the average level in temp: an average of 5 gives
                    // 200.
                    SceneLoader.temp = GameWorld.averageLevel() * 40;
                }
                else if (name.equals("drawStone")) {
                    boolean en = parseBool(split(statement[0], " ")[1]);
                    if (en) {
                        WorldMap.initParticles();
                    }
                    else {
                        WorldMap.particles = null;
                    }
                    WorldMap.particlesEnabled = en;
                }
                else if (name.equals("drawLight")) {
                    int npcSlot = parseInt(split(statement[0], " ")[1]);
                    WorldMap.focusIndex = (byte)npcSlot;
                }
                else if (name.equals("drawFengYing")) {
                    WorldMap.markedIndex = (byte)parseInt(split(statement[0], " ")[1]);
                }
                else if (name.equals("setInfo")) {
                    String[] args = split(split(statement[0], " ")[1], ",");
                    WorldMap.effectMapId = parseInt(args[0]);
                    WorldMap.effectX = parseInt(args[1]);
                    WorldMap.effectY = parseInt(args[2]);
                }
                else if (name.equals("changeMapBGM")) {
                    WorldMap.bgmId = (byte)parseInt(split(statement[0], " ")[1]);
                }
            }
            // Every command that did not return early finishes here; an unknown command name does
            // nothing but still finishes and lets its node advance.
            branchTo(statement[2]);
        }
    }
    /**
     * Returns i when the bounds are equal; otherwise swaps them so i is smaller and maps a random
     * int into [i, j-1], so randomRange(7,3) gives 3 to 6. The unsigned shift clears the sign bit
     * so the remainder is never negative.
     */
    public static int randomRange(int i, int j)
    {
        if (i == j)
            return i;
        if (i > j) {
            int k = i;
            i = j;
            j = k;
        }
        return (GameWorld.random.nextInt() >>> 1) % (j - i) + i;
    }
    /**
     * Only a player in action -2 is reset.
     */
    public static void clearWait()
    {
        // Called after commands such as ctrl, showText, showChoice and setBattle, so a walking
        // player goes back to idle with animIndex 0.
        if (GameWorld.npcs[GameWorld.playerIndex].action == Npc.ACTION_WALK) {
            GameWorld.npcs[GameWorld.playerIndex].setPendingAction(Npc.ACTION_IDLE);
            GameWorld.npcs[GameWorld.playerIndex].animIndex = 0;
        }
    }
    /**
     * Queues a scene change; nothing moves until restoreState runs.
     */
    public static void saveState(int sceneId, int x, int y, int direction, boolean visible)
    {
        savedSceneId = sceneId;
        savedX = x;
        savedY = y;
        savedDirection = direction;
        hasSavedState = true;
        savedVisible = visible;
    }
    /**
     * Hands the saved position, direction and visibility to GameWorld.setPending before switching
     * to the saved scene.
     */
    public static void restoreState()
    {
        GameWorld.setPending(savedX, savedY, savedDirection, savedVisible);
        GameWorld.changeScene(savedSceneId);
    }
    /**
     * Ends the battle with outcome 1 and sets gameOverPending until the next complete command.
     */
    public static void flagGameOver()
    {
        gameOverPending = true;
        BattleScreen.outcome = 1;
    }
    /**
     * Splits on each occurrence of the delimiter, trims each piece and drops empty ones: "a, ,b"
     * on "," gives {"a","b"}. The next search starts one character past a match, so the delimiter
     * is treated as one character long.
     */
    public static String[] splitTrimmed(String input, String delimiter)
    {
        Vector tokens = new Vector();
        int startPos = 0;
        boolean done = false;
        while (!done) {
            int endPos = input.indexOf(delimiter, startPos);
            if (endPos == -1) {
                endPos = input.length();
                done = true;
            }
            // drop a trailing carriage return before the delimiter
            int cutPos = endPos;
            if (endPos > 0) {
                if (input.charAt(endPos - 1) == '\r')
                    cutPos = endPos - 1;
            }
            String token = input.substring(startPos, cutPos).trim();
            if (!token.equals(""))
                tokens.addElement(token);
            startPos = endPos + 1;
        }
        String[] result = new String[tokens.size()];
        tokens.copyInto(result);
        tokens = null;
        return result;
    }
    /**
     * Returns the text before the first space, or the whole string: "if a>1" gives "if".
     */
    private String firstToken(String str)
    {
        String firstWord;
        if (str.indexOf(' ') != -1) {
            firstWord = str.substring(0, str.indexOf(' '));
        }
        else {
            firstWord = str.substring(0, str.length());
        }
        return firstWord;
    }
    /**
     * Same as splitTrimmed, so empty fields disappear and later indexes shift: "1,,2" gives two
     * tokens.
     */
    public static String[] split(String str, String delimiter)
    {
        return splitTrimmed(str, delimiter);
    }
    /**
     * Runs one tick without trigger or flag checks; when the root ends it clears
     * SceneLoader.initEvents and returns true. Once ended, later calls return true without running
     * anything.
     */
    public boolean isDone()
    {
        runTree(this.scriptTree);
        if (((String)this.scriptTree.elementAt(1)).equals("end")) {
            SceneLoader.initEvents = null;
            return true;
        }
        return false;
    }
    /**
     * Goes through evalInt, so a literal, an array reference or a named value works but arithmetic
     * does not; text it cannot read gives Integer.MAX_VALUE rather than an exception.
     */
    public static int parseInt(String expr)
    {
        return evalInt(expr);
    }
    /**
     * Unlike parseInt, only literals are accepted, and other text throws NumberFormatException.
     */
    public static short parseShort(String i)
    {
        return Short.parseShort(i);
    }
    /**
     * Returns 0 for equal strings and 1 otherwise; it gives no ordering.
     */
    private int compareStrings(String a, String b)
    {
        return a.equals(b) ? 0 : 1;
    }
    /**
     * Returns text from the first space, which is kept, up to the first '\r' or the end; callers
     * remove the space with stripSpaces.
     */
    private String argumentText(String str)
    {
        int start = str.indexOf(' ');
        int end = str.indexOf('\r');
        if (end == -1) {
            end = str.length();
        }
        return str.substring(start, end);
    }
    // '&' is logical and, '@' is logical or
    private static int findTopLevelOp(String input)
    {
        // Returns the first '&' or '@' outside parentheses, ignoring position 0. Because the
        // leftmost one is taken, "a&b@c" splits into "a" and "b@c" and is evaluated as a && (b ||
        // c), with no precedence between the two.
        int depth = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '(') {
                depth++;
            }
            else if (c == ')') {
                depth--;
            }
            if (i > 0 && depth == 0 && (c == '&' || c == '@')) {
                return i;
            }
        }
        return -1;
    }
    // '~' means not equal
    private static boolean evalComparison(String text)
    {
        // Keeps the last operator character found, so only one-character comparisons exist:
        // "event[1]>2" compares flagBuffer[1] with 2.
        int opPos = -1;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '>' || c == '<' || c == '=' || c == '~') {
                opPos = i;
            }
        }
        if (opPos == -1) {
            // Without a comparison, any '!' in the text drops the first character and negates the
            // result: "!KEY_OK" is true while no key is held.
            boolean hasNot = text.indexOf('!') != -1;
            if (hasNot) {
                String rest = text.substring(1, text.length());
                return !parseBool(rest);
            }
            return parseBool(text);
        }
        String leftExpr = text.substring(0, opPos);
        String rightExpr = text.substring(opPos + 1, text.length());
        boolean result = false;
        switch (text.charAt(opPos)) {
            case '>':
                result = evalInt(leftExpr) > evalInt(rightExpr);
                break;
            case '<':
                result = evalInt(leftExpr) < evalInt(rightExpr);
                break;
            case '=':
                result = evalInt(leftExpr) == evalInt(rightExpr);
                break;
            case '~':
                result = evalInt(leftExpr) != evalInt(rightExpr);
                break;
        }
        return result;
    }
    /**
     * Skips leading '!' and, when the rest is one group wrapping the whole text, returns its
     * inside: "((a)&b)" gives "(a)&b" and "!!(a)" gives "a". With an odd count of '!' the group
     * keeps its parentheses and negated is set, so "!(a&b)" gives "(a&b)". "(a)&(b)" comes back
     * unchanged because its first group closes early.
     */
    private static String stripParens(String input, int start, int end)
    {
        String sub = input.substring(start, end);
        int matchDepth = 0;
        negated = false;
        int operatorPos = 0;
        for (int i = 0; i < sub.length(); i++) {
            char c = sub.charAt(i);
            if (c == '!' && i == operatorPos) {
                operatorPos++;
                continue;
            }
            break;
        }
        if (sub.charAt(operatorPos) == '(') {
            matchDepth++;
            for (int i = operatorPos + 1; i < sub.length(); i++) {
                char c = sub.charAt(i);
                if (c == '(') {
                    matchDepth++;
                }
                else if (c == ')') {
                    matchDepth--;
                }
                if (matchDepth == 0 && i < sub.length() - 1) {
                    return sub;
                }
            }
            negated = (operatorPos % 2) != 0;
            if (negated)
                return sub.substring(operatorPos, sub.length());
            return sub.substring(operatorPos + 1, sub.length() - 1);
        }
        // Text without a group after the '!' characters comes back whole, '!' included, for
        // evalComparison to handle.
        return sub;
    }
    /**
     * Evaluates a space-free condition: unwrap an outer group, split at the first top-level '&' or
     * '@' and recurse on both sides, or else compare. "(event[1]=0)&KEY_OK" splits into
     * "(event[1]=0)", which is unwrapped and compared, and "KEY_OK".
     */
    public synchronized static boolean evalCondition(String expr)
    {
        int opPos = 120; 
        String processed = stripParens(expr, 0, expr.length());
        // negated is static scratch reset by every stripParens call, so it is copied before any
        // recursion.
        boolean wasNegated = negated;
        opPos = findTopLevelOp(processed);
        if (opPos == -1) {
            boolean hasLogicOp = false;
            for (int i = 0; i < processed.length(); i++) {
                char c = processed.charAt(i);
                if (c == '&' || c == '@' || c == '(') {
                    hasLogicOp = true;
                    break;
                }
            }
            // No top-level operator but an inner '&', '@' or '(' means a negated group was
            // returned whole, as "!(a&b)" arrives as "(a&b)", so the text is evaluated again and
            // the result inverted when needed.
            if (hasLogicOp) {
                if (wasNegated)
                    return !evalCondition(processed);
                return evalCondition(processed);
            }
            if (wasNegated) {
                return !evalComparison(processed);
            }
            return evalComparison(processed);
        }
        // Both sides are evaluated even when the left side already decides the result.
        boolean left = evalCondition(processed.substring(0, opPos));
        char op = processed.charAt(opPos);
        boolean right = evalCondition(processed.substring(opPos + 1, processed.length()));
        boolean result = false;
        switch (op) {
            case '&':
                result = left && right;
                break;
            case '@':
                result = left || right;
                break;
        }
        return result;
    }
    // a leading '^' negates the following term
    private static String stripCaret(String input, int start, int end)
    {
        // Like stripParens but for '^': any number of leading '^' sets caretNegated, with no
        // parity, and the result drops them. "^5" gives "5", "(2+3)" gives "2+3", and "^(2+3)"
        // gives "(2+3)" with caretNegated set.
        String sub = input.substring(start, end);
        int matchDepth = 0;
        caretNegated = false;
        int operatorPos = 0;
        for (int i = 0; i < sub.length(); i++) {
            char c = sub.charAt(i);
            if (c == '^' && i == operatorPos) {
                operatorPos++;
                caretNegated = true;
                continue;
            }
            break;
        }
        if (sub.charAt(operatorPos) == '(') {
            matchDepth++;
            for (int i = operatorPos + 1; i < sub.length(); i++) {
                char c = sub.charAt(i);
                if (c == '(') {
                    matchDepth++;
                }
                else if (c == ')') {
                    matchDepth--;
                }
                if (matchDepth == 0 && i < sub.length() - 1) {
                    return sub;
                }
            }
            if (caretNegated)
                return sub.substring(operatorPos, sub.length());
            return sub.substring(operatorPos + 1, sub.length() - 1);
        }
        if (caretNegated) {
            return sub.substring(operatorPos, sub.length());
        }
        return sub;
    }
    /**
     * Returns the first top-level '+', '-', '*', '/' or '%', position 0 included; only parentheses
     * change depth, brackets do not.
     */
    private static int findArithOp(String input)
    {
        int parenDepth = 0;
        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c == '(') {
                parenDepth++;
            }
            else if (c == ')') {
                parenDepth--;
            }
            if (parenDepth == 0 && (c == '+' || c == '-' || c == '*' || c == '/' || c == '%')) {
                return i;
            }
        }
        return -1;
    }
    /**
     * Evaluates integer arithmetic by splitting at the first top-level operator and recursing on
     * both sides, so terms group to the right with no precedence: "10-2-3" is 10-(2-3) = 11 and
     * "2*3+4" is 2*(3+4) = 14. A '^' negates, so "^(2+3)" is -5. Single terms are read by evalInt.
     */
    private synchronized static int evalExpr(String expr)
    {
        int opPos = 120; 
        int result = 0;
        String processed = stripCaret(expr, 0, expr.length());
        // caretNegated is static and the recursive calls overwrite it, so its value is copied
        // before them.
        boolean wasNegated = caretNegated;
        opPos = findArithOp(processed);
        if (opPos == -1) {
            boolean hasArithOp = false;
            for (int i = 0; i < processed.length(); i++) {
                char c = processed.charAt(i);
                if (c == '+' || c == '-' || c == '*' || c == '/' || c == '%' || c == '^' || c == '(') {
                    hasArithOp = true;
                    break;
                }
            }
            // A caret or parenthesis with no top-level operator means stripCaret left a group to
            // unwrap, so the text is evaluated again and the sign applied.
            if (hasArithOp) {
                if (wasNegated)
                    return -evalExpr(processed);
                return evalExpr(processed);
            }
            if (wasNegated) {
                return -evalInt(processed);
            }
            return evalInt(processed);
        }
        int left = evalExpr(processed.substring(0, opPos));
        char op = processed.charAt(opPos);
        int right = evalExpr(processed.substring(opPos + 1, processed.length()));
        switch (op) {
            case '+':
                result = left + right;
                break;
            case '-':
                result = left - right;
                break;
            case '*':
                result = left * right;
                break;
            // Java integer division truncates toward zero, and a zero right side throws
            // ArithmeticException for both '/' and '%'.
            case '/':
                result = left / right;
                break;
            case '%':
                result = left % right;
                break;
        }
        return result;
    }
    /**
     * Recognized words are true, false, KEY_OK (a key is held), isWin (battle outcome 1) and
     * fullExp (hero 0's exp at or above expToNext); any other text, surrounding spaces aside, is
     * false.
     */
    private static boolean parseBool(String boolStr)
    {
        String cleaned = boolStr.trim();
        if (cleaned.equals("true")) {
            return true;
        }
        if (cleaned.equals("false")) {
            return false;
        }
        if (cleaned.equals("KEY_OK")) {
            return GameCanvas.anyKeyHeld;
        }
        if (cleaned.equals("isWin")) {
            return BattleScreen.outcome == 1;
        }
        if (cleaned.equals("fullExp")) {
            return GameWorld.heroes[0].exp >= GameWorld.heroes[0].expToNext;
        }
        return false;
    }
    /**
     * Only "ac" maps to a string; any other id gives an error marker text.
     */
    public static String mapString(String strId)
    {
        strId = strId.trim();
        if (strId.equals("ac"))
            return "str1";
        return "!!!error string!!!";
    }
    /**
     * "event[3]" gives {"event","3"}; null when there is no '['. The index is read up to the first
     * ']'.
     */
    public static String[] splitArrayRef(String expr)
    {
        int openBracket = expr.indexOf("[");
        if (openBracket == -1)
            return null;
        String[] result = new String[2];
        result[0] = expr.substring(0, openBracket);
        int closeBracket = expr.indexOf("]");
        result[1] = expr.substring(openBracket + 1, closeBracket);
        return result;
    }
    /**
     * Reads a named array at an index evaluated by parseInt, so "event[temp]" uses the temp value;
     * unknown names print a message and give Integer.MAX_VALUE.
     */
    private static int arrayValue(String[] expr)
    {
        String type = expr[0];
        int index = parseInt(expr[1]);
        if (type.equals("event"))
            return SceneLoader.flagBuffer[index];
        if (type.equals("roleLevel"))
            return GameWorld.heroes[index].level;
        if (type.equals("emyHp"))
            return BattleScreen.enemyUnits[index].hp;
        if (type.equals("pp"))
            return GameCanvas.saveBuffer[index];
        System.out.println("get array value error !!!   " + type);
        return Integer.MAX_VALUE;
    }
    /**
     * Linear search of short pairs for the first whose key matches; a null list, a missing key and
     * a stored 0 all return 0.
     */
    public static int lookupPair(Vector data, int key)
    {
        if (data == null)
            return 0;
        for (int i = 0; i < data.size(); i++) {
            short[] pair = (short[])data.elementAt(i);
            if (pair[0] == key) {
                return pair[1];
            }
        }
        return 0;
    }
    /**
     * Only event entries can be written, and the value is cut to a byte: 300 is stored as 44 and
     * 200 as -56.
     */
    private void setArrayValue(String[] target, int value)
    {
        String type = target[0];
        int index = parseInt(target[1]);
        if (type.equals("event")) {
            SceneLoader.flagBuffer[index] = (byte)value;
        }
        else {
            System.out.println("set array value error !!!    " + type);
        }
    }
    /**
     * The untrimmed text is parsed first, so a literal needs no surrounding spaces to be read as a
     * number. Otherwise the trimmed text is tried as an array reference, temp, choice in any case,
     * battleResult or money; anything else prints a message and yields Integer.MAX_VALUE.
     */
    public static int evalInt(String expr)
    {
        String trimmed = expr.trim();
        try {
            return Integer.parseInt(expr);
        }
        catch (NumberFormatException ex) {
            String[] arrayRef = splitArrayRef(trimmed);
            if (arrayRef != null)
                return arrayValue(arrayRef);
            if (trimmed.equals("temp")) {
                return SceneLoader.temp;
            }
            if (trimmed.toLowerCase().equals("choice")) {
                return GameCanvas.listIndex;
            }
            if (trimmed.equals("battleResult")) {
                return BattleScreen.outcome;
            }
            if (trimmed.equals("money")) {
                return GameWorld.gold;
            }
            System.out.println("get int value error !!!     " + trimmed);
        }
        return Integer.MAX_VALUE;
    }
    /**
     * The value is computed before the target is checked; temp evaluates the expression a second
     * time, array targets go through setArrayValue, and cd or any other name stores nothing.
     */
    private void assign(String target, String sourceExpr)
    {
        String[] arrayRef = splitArrayRef(target);
        int value = evalExpr(sourceExpr);
        if (arrayRef != null) {
            setArrayValue(arrayRef, value);
        }
        else if (target.equals("temp")) {
            SceneLoader.temp = evalExpr(sourceExpr);
        }
        else if (target.equals("cd")) {
        }
    }
    /**
     * Copies the text and replaces each "<...>" part. With labeled, "<int money>" gives the gold
     * amount and "<str ac>" gives mapString("ac"); other kinds are dropped. Without labeled,
     * "<temp>" gives SceneLoader.temp. An unclosed '<' drops the rest of the text.
     */
    private String expandText(String template, boolean labeled)
    {
        // Characters between '<' and '>' collect in varBuf and never reach the output. Labeled
        // mode splits the tag on spaces into kind and name, so "Lv <int roleLevel[0]>" shows hero
        // 0's level; unlabeled mode passes the whole tag to evalInt, so "<event[2]>" works there
        // as well.
        StringBuffer result = new StringBuffer();
        boolean inNormal = true;
        StringBuffer varBuf = new StringBuffer();
        for (int i = 0; i < template.length(); i++) {
            char c = template.charAt(i);
            if (c == '<') {
                inNormal = false;
            }
            else if (c == '>') {
                inNormal = true;
                if (labeled) {
                    String var = varBuf.toString();
                    String[] parts = split(var, " ");
                    if (parts[0].equals("int")) {
                        result.append(evalInt(parts[1]));
                    }
                    else if (parts[0].equals("str")) {
                        result.append(mapString(parts[1]));
                    }
                    varBuf = new StringBuffer();
                }
                else {
                    result.append(evalInt(varBuf.toString()));
                    varBuf = new StringBuffer();
                }
            }
            else if (inNormal) {
                result.append(c);
            }
            else {
                varBuf.append(c);
            }
        }
        return result.toString();
    }
}
