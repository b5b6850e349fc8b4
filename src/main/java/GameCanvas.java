import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas and its thread: frame timing, keys, the five text boxes, the menu's paint
 * with the scene titles, the states, and the records of store 2.
 */
public class GameCanvas extends Canvas implements Runnable {

  public static int screenWidth;
  public static int screenHeight;
  /** The frame period in ms, and the measured length of the last frame. */
  public static int timeScaleBase=50;
  public static int timeScale=50;
  public static Font[] fonts;
  public static int[] colors;
  public static SceneTransition loader=null;
  public static int gameState=0;
  public boolean paused=false;
  public Thread thread;

  /** Phone key codes and the action ids each one sets. */
  static final int[] keyCodes={-1,-2,-3,-4,-5,-6,-7,50,56,52,54,53};
  static final int[][] keyActions={{55,36},{56,37},{25},{30},{65,35,90},{15},{20},{55,36},{56,37},{25},{30},{65,35,90}};
  static boolean[] keysHeld=new boolean[100];
  static boolean[] keysLatched=new boolean[100];
  static Vector keyQueue=new Vector();

  /** Per text box: x, y, w, h, mode, area x, y, w, h, dx, dy, offset x, offset y, scrolling. */
  static int[][] textBoxes=new int[5][14];

  public static int unlockedLevels=1;
  public static int bestScore=0;
  public static byte bestLevel=0;
  public static int bestChallengeResult=0;
  public static int savedGameFlag=0;
  public static byte savedLevel=0;
  public static int savedLevelScore=0;
  public static int savedProgress=0;
  public static int savedBonus=0;
  public static int savedStageCounter=0;

  public static byte currentLevel=0;
  public static int levelScore=0;
  public static int sessionScore=0;
  public static int progress=0;
  public static int bonus=0;
  public static int stageCounter=0;
  public static int reachedLevel=0;
  public static int challengeResult=0;
  public static int[] modeSettings=new int[12];
  public static boolean freePlayMode=false;
  public static int freePlayStage=0;
  public static boolean freshStart=false;
  public static boolean tutorialPromptActive=false;

  public GameCanvas(GameMidlet midlet){
    setFullScreenMode(true);
    screenWidth=getWidth();
    screenHeight=getHeight();
  }

  public void run(){
    while(gameState!=3){
      long start=System.currentTimeMillis();
      if(loader==null){
        handleKeys();
        if(!paused) updateState();
      }
      // After exit the canvas is no longer shown, and a repaint would never be served.
      if(gameState==3) break;
      repaint();
      serviceRepaints();
      long left=timeScaleBase-(System.currentTimeMillis()-start);
      if(left>0){
        try{
          Thread.sleep(left);
        }catch(InterruptedException e){}
      }
      int frame=(int)(System.currentTimeMillis()-start);
      timeScale=Math.max(timeScaleBase/2,Math.min(timeScaleBase*2,frame));
    }
  }

  public void paint(Graphics g){
    if(loader!=null || GameMidlet.currentScene==-1){
      if(loader!=null) loader.paint(g);
      return;
    }
    if(GameMidlet.inputEnabled || !isGameRunning()){
      GameMidlet.paintSceneType(g,GameMidlet.currentScene);
      paintTitle(g);
    }else{
      paintGame(g);
    }
  }

  /** The scene's type 10 or 11 item, in text box 2 over the top bar. */
  void paintTitle(Graphics g){
    int[] items=GameMidlet.scenes[GameMidlet.currentScene];
    for(int i=0;i<GameMidlet.itemCount && i<items.length/4;i++){
      int type=items[(i<<2)+2];
      if(type!=10 && type!=11) continue;
      g.setClip(0,0,screenWidth,screenHeight);
      setTextBox(2,0,0,screenWidth,GameMidlet.spriteData[5],256);
      drawTextBox(GameMidlet.itemTexts[i],2,2,g,3,colors[2],colors[3]);
      return;
    }
  }

  static boolean isGameRunning(){
    return gameState==80 || gameState==17 || gameState==32 || gameState==48 || gameState==4 || gameState==7;
  }

  public static void changeState(int state){
    gameState=state;
    resetKeys();
    switch(state){
      case 1:
        GameMidlet.loadLocaleFile();
        GameMidlet.selectLocale(System.getProperty("microedition.locale"));
        GameMidlet.loadSpriteData();
        for(int i=0;i<GameMidlet.spriteImages.length;i++){
          if(GameMidlet.spriteData[i*10]!=-1) GameMidlet.spriteData[i*10+9]=1;
        }
        GameMidlet.initSounds();
        GameMidlet.loadConfig();
        loadSavedGame();
        GameMidlet.loadSpriteImages();
        changeState(96);
        break;
      case 96:
        GameMidlet.enableInput();
        GameMidlet.enterScene(14);
        break;
      case 9:
        GameMidlet.enableInput();
        GameMidlet.enterScene(GameMidlet.extraCount>0 ? 19:12);
        break;
      case 3:
        GameMidlet.stopAllSounds();
        SoundThread.running=false;
        break;
    }
  }

  void updateState(){
  }

  void paintGame(Graphics g){
  }

  public static void resetGame(){
  }

  public static void resetPlayer(){
  }

  public static void resetObjects(){
  }

  public static void resetEffects(){
  }

  public static void resetCounters(){
  }

  public static void loadLevel(int level){
  }

  /** The game thread's key work: the menu takes the keys while it has input, else the game. */
  void handleKeys(){
    while(keyQueue.size()>0){
      int[] actions=keyActions[((Integer)keyQueue.elementAt(0)).intValue()];
      keyQueue.removeElementAt(0);
      if(GameMidlet.inputEnabled){
        for(int i=0;i<actions.length;i++) menuKey(actions[i]);
      }else{
        for(int i=0;i<actions.length;i++) keysLatched[actions[i]]=true;
      }
    }
  }

  static void menuKey(int action){
    switch(action){
      case 55:
        GameMidlet.moveCursorUp();
        break;
      case 56:
        GameMidlet.moveCursorDown();
        break;
      case 65:
        GameMidlet.handleCommand(GameMidlet.topSoftkeyItem!=-1 ? GameMidlet.topSoftkeyItem:1,0);
        break;
      case 15:
        if(GameMidlet.leftSoftkeyState!=-1) GameMidlet.handleCommand(GameMidlet.leftSoftkeyState,0);
        break;
      case 20:
        if(GameMidlet.rightSoftkeyState!=-1) GameMidlet.handleCommand(GameMidlet.rightSoftkeyState,0);
        break;
    }
  }

  static int keyIndex(int keyCode){
    for(int i=0;i<keyCodes.length;i++){
      if(keyCodes[i]==keyCode) return i;
    }
    return -1;
  }

  protected void keyPressed(int keyCode){
    int k=keyIndex(keyCode);
    if(k<0) return;
    for(int i=0;i<keyActions[k].length;i++) keysHeld[keyActions[k][i]]=true;
    keyQueue.addElement(new Integer(k));
  }

  protected void keyReleased(int keyCode){
    int k=keyIndex(keyCode);
    if(k<0) return;
    for(int i=0;i<keyActions[k].length;i++) keysHeld[keyActions[k][i]]=false;
  }

  public static boolean isKeyPressed(int id){
    return keysHeld[id];
  }

  public static void releaseKeys(){
    for(int i=0;i<keysHeld.length;i++) keysHeld[i]=false;
  }

  public static void resetKeys(){
    for(int i=0;i<keysLatched.length;i++) keysLatched[i]=false;
  }

  public static void flushInput(){
    keyQueue.removeAllElements();
  }

  /** The phone key's name: the first key that sets the id. */
  public static String keyName(int id){
    for(int k=0;k<keyCodes.length;k++){
      for(int i=0;i<keyActions[k].length;i++){
        if(keyActions[k][i]==id) return GameMidlet.gameCanvas.getKeyName(keyCodes[k]);
      }
    }
    return "";
  }

  public void setTextBox(int box,int x,int y,int w,int h,int mode){
    int[] b=textBoxes[box];
    b[0]=x;
    b[1]=y;
    b[2]=w;
    b[3]=h;
    b[4]=mode;
  }

  public void setTextBoxArea(int box,int x,int y,int w,int h){
    int[] b=textBoxes[box];
    b[5]=x;
    b[6]=y;
    b[7]=w;
    b[8]=h;
  }

  public void setTextBoxScroll(int box,int dx,int dy){
    int[] b=textBoxes[box];
    b[9]=dx;
    b[10]=dy;
    b[11]=0;
    b[12]=0;
  }

  public void setTextBoxScrolling(int box,boolean on){
    textBoxes[box][13]=on ? 1:0;
  }

  /**
   * Mode bit 256 draws one line, which slides by dx each frame while it is wider than the box.
   * Otherwise the text is wrapped, and slides by dy while scrolling is on and it is taller than
   * the box. Both wrap round. Anchor bit 1 centres horizontally and bit 2 vertically.
   */
  public void drawTextBox(String text,int box,int font,Graphics g,int anchor,int color,int color2){
    if(text==null) return;
    int[] b=textBoxes[box];
    Font f=fonts[font];
    int cx=g.getClipX(),cy=g.getClipY(),cw=g.getClipWidth(),ch=g.getClipHeight();
    if(b[7]>0) g.clipRect(b[5],b[6],b[7],b[8]);
    String[] lines;
    int y=b[1],align=0,lineH=f.getHeight();
    if((b[4]&256)!=0){
      lines=new String[]{text};
    }else{
      lines=GameMidlet.wrapText(text,f,b[2],0);
    }
    int textH=lines.length*lineH;
    if((b[4]&256)==0 && textH>b[3] && b[13]==1){
      b[12]+=b[10];
      if(b[12]<-textH) b[12]=b[3];
      y+=b[12];
    }else if((anchor&2)!=0){
      y+=(b[3]-textH)/2;
    }
    for(int i=0;i<lines.length;i++,y+=lineH){
      int x=b[0];
      int textW=f.stringWidth(lines[i]==null ? "":lines[i]);
      if((b[4]&256)!=0 && textW>b[2]){
        b[11]+=b[9];
        if(b[11]<-textW) b[11]=b[2];
        x+=b[11];
        align=0;
      }else if((anchor&1)!=0){
        x+=b[2]/2;
        align=1;
      }
      GameMidlet.drawTextItem(g,x,y,lines[i],font,align,1,color,color2);
    }
    g.setClip(cx,cy,cw,ch);
  }

  /** From pauseApp and hideNotify; during a game the pause prompt opens. */
  public void pause(){
    if(paused) return;
    paused=true;
    GameMidlet.pauseAllSounds();
  }

  public void resume(){
    paused=false;
    GameMidlet.resumeAllSounds();
  }

  protected void hideNotify(){
    pause();
  }

  protected void showNotify(){
    if(!isGameRunning()) resume();
  }

  protected void sizeChanged(int w,int h){
    screenWidth=w;
    screenHeight=h;
  }

  /** Store 2: progress, bests, the last score and the saved game. */
  public static void saveRecords(){
    GameMidlet.resetRecordBuffer();
    try{
      GameMidlet.recordOut.writeInt(unlockedLevels);
      GameMidlet.recordOut.writeInt(bestScore);
      GameMidlet.recordOut.writeByte(bestLevel);
      GameMidlet.recordOut.writeInt(bestChallengeResult);
      GameMidlet.recordOut.writeInt(GameMidlet.score);
      GameMidlet.recordOut.writeInt(savedGameFlag);
      GameMidlet.recordOut.writeByte(savedLevel);
      GameMidlet.recordOut.writeInt(savedLevelScore);
      GameMidlet.recordOut.writeInt(savedProgress);
      GameMidlet.recordOut.writeInt(savedBonus);
      GameMidlet.recordOut.writeInt(savedStageCounter);
    }catch(Exception e){}
    GameMidlet.flushRecordBuffer(2);
  }

  /** Without a record the defaults stay. */
  public static void loadSavedGame(){
    GameMidlet.openRecordForRead(2);
    if(GameMidlet.recordStatus!=0) return;
    try{
      unlockedLevels=GameMidlet.recordIn.readInt();
      bestScore=GameMidlet.recordIn.readInt();
      bestLevel=GameMidlet.recordIn.readByte();
      bestChallengeResult=GameMidlet.recordIn.readInt();
      GameMidlet.score=GameMidlet.recordIn.readInt();
      savedGameFlag=GameMidlet.recordIn.readInt();
      savedLevel=GameMidlet.recordIn.readByte();
      savedLevelScore=GameMidlet.recordIn.readInt();
      savedProgress=GameMidlet.recordIn.readInt();
      savedBonus=GameMidlet.recordIn.readInt();
      savedStageCounter=GameMidlet.recordIn.readInt();
    }catch(Exception e){}
  }
}
