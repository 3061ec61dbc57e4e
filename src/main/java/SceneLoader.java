/*
 * Loads one scene from a UTF-8 text resource and runs its event scripts each tick. loadSceneFile
 * walks the lines as a small state machine: scene/endScene lines go to the map view, npc/endNpc
 * blocks build Npc objects, and event/endEvent blocks build EventScript objects. Those scripts are
 * sorted by scriptType into common, battle and init arrays. runCommonEvent and runBattleEvents
 * then step those arrays, gated by the shared EventScript.waitFrames delay, and setActiveIds
 * chooses which battle events run. readLine and readResourceText are separate stream readers;
 * readLine keeps its position in static fields that loadSceneFile resets.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

public final class SceneLoader {

    static final int bufferSize=300;
    static byte[] flagBuffer =new byte[bufferSize];
    static short[][] slotTable = new short[10][3];
    static byte[] tempBytes = new byte[30];
    static int temp=0;
    static EventScript[] commonEvents, battleEvents,initEvents;
    static boolean ready = true;
    public static int[] activeIds;
    static int chunkSize = 2048;	//从流中读取数据的块大小
    static byte[] readBuffer;	//缓冲区数组
    static int readPos;	//数组中的下一个字节位置
    static boolean endOfStream; //读完整个输入流
    static int bytesRead=0;

    //清除事件列表
    public static void clearEvents() { commonEvents = battleEvents = null;}

    //清除所有的字节缓冲区
    public static void clearBuffers() {
        // Zeroes every flag byte and all ten rows of three slot entries in place; the arrays
        // themselves are kept.
        int i, j;
        for(i=0; i<flagBuffer.length; i++) flagBuffer[i] = 0;	// clear flags
        for(i=0; i<slotTable.length; i++) for(j=0; j<slotTable[i].length; j++) slotTable[i][j] = 0;
    }

    //运行普通事件
    public static void runCommonEvent() {
        // Returns before touching waitFrames while cooldown is positive, so the event delay counts
        // down only after the cooldown has ended.
        if(GameCanvas.cooldown > 0) return;
        if(EventScript.waitFrames > 0) { EventScript.waitFrames--; return; }	// event delay
        int frozen = -1;	//被冻结的事件索引
        // Only the first blocked event in array order is found; with event 2 blocked among four,
        // just event 2 steps and the rest wait until it unblocks.
        for(int i=0; i<commonEvents.length; i++) if(commonEvents[i].blocked) { frozen = i; break; }
        //如果没有冻结，那么正常地运行所有事件。
        if(frozen == -1) { for(int i=0; i<commonEvents.length; i++) commonEvents[i].step(); return; }
        //否则，只运行冻结的事件。
        commonEvents[frozen].step();
    }

    //运行当前激活的战斗事件
    public static void runBattleEvents() {
        // Shares waitFrames with runCommonEvent, so calling both in one tick counts the delay down
        // by two.
        if(EventScript.waitFrames > 0) { EventScript.waitFrames--; return; }	// event delay
        if(battleEvents==null || activeIds==null) return;
        // An event runs when its position in battleEvents appears in activeIds; activeIds {0,3}
        // steps battleEvents[0] and battleEvents[3] only.
        for(int i=0; i<battleEvents.length; i++) if(containsId(i)) battleEvents[i].stepDirect();
    }

    //判断当前事件是否符合规则
    public static boolean containsId(int id) {
        // A linear scan that dereferences activeIds directly; runBattleEvents tests it for null
        // before calling.
        for (int i=0; i<activeIds.length; i++){
            if(id==activeIds[i]) return true;
        }
        return false;
    }

    //设置事件表
    public static void setActiveIds(String[] ids){
        // Null disables all battle events, and so does an empty array, since containsId then never
        // matches.
        if(ids==null)  {activeIds = null; return;}
        activeIds =new int[ids.length];
        for(int i=0;i<ids.length;i++){
            activeIds[i] = EventScript.parseInt(ids[i]);

        }
    }

    //返回初始化是否准备好
    public static boolean isInitReady() {
        // Only the first init event's completion is checked. initEvents is reassigned only when a
        // scene defines init events, so a scene without them keeps the previous scene's answer.
        if(initEvents == null) return true;
        else return initEvents[0].isDone();
    }

    public static void loadSceneFile(int sceneIndex){
        ready = true;

        boolean onScene=false, onNPC=false, onEvent=false;
        Vector npcList = new Vector();
        Vector commonEventList = new Vector();
        Vector battleEventList = new Vector();
        Vector initEventList = new Vector();
        Npc currentNpc = null;
        EventScript currentEvent = null;
        int npcId=0;
        String [] lines=null;
        String sceneText=null;

        // The scene index itself is the resource name; the bytes come from Painter.loadBytes and
        // are decoded as UTF-8.
        sceneText=decodeText(sceneIndex+"");

        lines = EventScript.splitTrimmed(sceneText,"\n");
        for (int i = 0; i < lines.length; i++) {
            String str = lines[i].trim();
            //结束事件或启动情况
            if(str.equals("scene")){onScene=true; continue;}
            // Block tests follow this order and each ends with continue, so while a scene block is
            // open a line such as npc is passed to the map view as data rather than opening an npc
            // block.
            if (onScene) {
                if (str.equals("endScene")) {
                    onScene = false;
                } else {//场景数据行
                    GameWorld.mapView.parseLine(str);
                }
                continue;
            }

            // npcId grows only when an npc block closes, so npc ids run 0..n-1 in file order.
            if(str.equals("npc")) {onNPC=true;currentNpc= new Npc(GameWorld.instance,npcId); continue;}
            if(onNPC){
                if(str.equals("endNpc")){
                    onNPC = false;
                    // reset runs once the whole block is parsed, before the npc is queued for
                    // GameWorld.loadNpcs.
                    currentNpc.reset();
                    npcList.addElement(currentNpc); npcId++;
                }else{
                    currentNpc.parseLine(str);
                }
                continue;
            }

            if(str.equals("event")) {onEvent=true;currentEvent= new EventScript(); continue;}

            if(onEvent) {
                if(str.equals("endEvent")) {
                    onEvent = false;
                    // parseScript runs after all lines are collected and scriptType is read only
                    // afterwards; an event of any other type is dropped.
                    currentEvent.parseScript();
                    if (currentEvent.scriptType.equals("commonEvent")) commonEventList.addElement(currentEvent);
                    else if (currentEvent.scriptType.equals("battleEvent")) battleEventList.addElement(currentEvent);
                    else if (currentEvent.scriptType.equals("initEvent")) initEventList.addElement(currentEvent);
                } else currentEvent.parseLine(str);
                continue;
            }

        }

        // Nulling readBuffer makes the next readLine call start over with a fresh chunk instead of
        // resuming old state.
        readBuffer=null;

        // Convert the lists to arrays ///
        commonEvents = new EventScript[commonEventList.size()];                commonEventList.copyInto(commonEvents); commonEventList.removeAllElements(); commonEventList = null;
        // battleEvents and initEvents are replaced only when the scene defines some, whereas
        // commonEvents is always replaced, possibly by an empty array.
        if(battleEventList.size() > 0) { battleEvents = new EventScript[battleEventList.size()]; battleEventList.copyInto(battleEvents); battleEventList.removeAllElements(); }
        battleEventList = null;
        if(initEventList.size() > 0) {initEvents = new EventScript[initEventList.size()]; initEventList.copyInto(initEvents); initEventList.removeAllElements(); }
        initEventList = null;

        // load npcs
        GameWorld.loadNpcs(npcList);
        System.out.println("load complete");

    }


    private static String decodeText(String path){
        String str = null;
        byte bytes[] = Painter.loadBytes(path);
        // Missing resource data gives null, as does an unsupported encoding once its stack trace
        // is printed.
        if (bytes == null)
            return null;
        try {
            str = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }

    //读取string流中的行
    public static  String readLine(InputStream stream){
        if (stream == null)
            return null;

        try {
            // A null buffer marks a new stream: up to 2048 bytes are read, and a short read is
            // taken as the end of the stream.
            if (readBuffer == null) {
                endOfStream = false;
                readPos = 0;

                readBuffer = new byte[chunkSize];
                bytesRead = stream.read(readBuffer);
                endOfStream = bytesRead < chunkSize;
            }

            //在数组中查找下一行
            for (int i = readPos; i < bytesRead; i++) {
                // Lines end at a single newline byte, so any carriage return stays in the returned
                // text.
                if (readBuffer[i] == '\n') {
                    String str = new String(readBuffer, readPos, i - readPos, "UTF-8");

                    // keep index to next read
                    readPos = i + 1;

                    // check if we need a reload
                    if (endOfStream || i < chunkSize / 2)
                        return str;

                    // copy block to buffer front
                    System.arraycopy(readBuffer, chunkSize / 2, readBuffer, 0, chunkSize / 2);

                    //读新的块
                    readPos -= chunkSize / 2;
                    // Bytes read here sit after the kept 1024, so 1024 is added below to make
                    // bytesRead an end index into the whole buffer; at the end read gives -1,
                    // counted as 0.
                    bytesRead = Math.max(0, stream.read(readBuffer, chunkSize / 2, chunkSize / 2));

                    //检查是否到达末尾
                    if (bytesRead + chunkSize / 2 < chunkSize)
                        endOfStream = true;

                    bytesRead += chunkSize / 2;

                    // When the newline lies in the second half and more data remains, the second
                    // half moves to the front and readPos drops by 1024; a newline at 1500 leaves
                    // readPos 1501, then 477.
                    return str;
                }
            }
            // The last line may end without a newline.
            if (endOfStream && readPos < bytesRead) {
                // At the end of the stream, the remaining bytes form the final line, and readPos
                // reaching bytesRead makes the following call return null.
                String str = new String(readBuffer, readPos, bytesRead - readPos, "UTF-8");
                readPos = bytesRead;
                return str;
            }
        } catch (IOException e) {
            // A read error ends the reader with null, the same value that signals no more lines.
            return null;
        }
        return null;
    }

    //读取文本字符串
    static String readResourceText(String filePath) {
        // The path is resolved against SceneLoader's class (default package), so it names a root
        // resource. A missing resource gives null, and the read then fails into the catch,
        // returning null.
        InputStream in = SceneLoader.class.getResourceAsStream(filePath);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);

        String scriptStr = null;
        byte[] buffer = new byte[2048];

        try {
            int r;
            // Copies in 2048-byte chunks until read returns 0 or -1.
            while ((r = in.read(buffer)) > 0){ out.write(buffer, 0, r);}

            scriptStr= new String(bytes.toByteArray(), "UTF-8");
            in.close(); out.close(); bytes.close();

        } catch (Exception e){
            // Any failure prints its trace and leaves the result null.
            e.printStackTrace();
        }
        return scriptStr;
    }

}
