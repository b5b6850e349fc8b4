/*
 * Runs the game on its own thread: each pass drains the key queue, advances the current state and
 * repaints, then sleeps out the rest of the frame period and records how long the frame really
 * took. Key events are mapped to action ids. While the menu holds input they go to GameMidlet as
 * menu moves; otherwise they are latched for the game. changeState drives a small state machine
 * whose entries load resources, set up a level, add the bonus, publish the score and pick the
 * music. In state 32 updatePlay moves the player, the hook and the fish. Nearly all state is
 * static and shared with GameMidlet, and changeState(1) must run before any other state so that
 * strings, sprites and records are loaded.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's canvas and its thread: frame timing, keys, the five text boxes, the menu's paint
 * with the scene titles, the states, and the records of store 2.
 */
public class GameCanvas extends Canvas implements Runnable {

  /**
   * Set in the constructor and again in sizeChanged; all layout reads these rather than the
   * canvas.
   */
  public static int screenWidth;
  public static int screenHeight;
  /** The frame period in ms, and the measured length of the last frame. */
  public static int timeScaleBase=50;
  /**
   * Kept between half and double the base, so scaled() multiplies speeds by at most 2; a 75 ms
   * frame makes scaled(2) return 3 pixels.
   */
  public static int timeScale=50;
  public static Font[] fonts;
  public static int[] colors;
  /**
   * While set, run skips keys and updates, and paint hands the whole screen to it.
   */
  public static SceneTransition loader=null;
  /**
   * State 3 ends the loop in run.
   */
  public static int gameState=0;
  public boolean paused=false;
  public Thread thread;

  /** Phone key codes and the action ids each one sets. */
  static final int[] keyCodes={-1,-2,-3,-4,-5,-6,-7,50,56,52,54,53};
  /**
   * Indexed like keyCodes: index 0 (code -1) sets 55 and 36, index 4 (code -5) sets 65, 35 and 90,
   * and indices 7-11 repeat indices 0-4 for the digit keys.
   */
  static final int[][] keyActions={{55,36},{56,37},{25},{30},{65,35,90},{15},{20},{55,36},{56,37},{25},{30},{65,35,90}};
  /**
   * Set and cleared straight from the key events, so they show what is held now; 100 slots cover
   * every action id up to 90.
   */
  static boolean[] keysHeld=new boolean[100];
  /**
   * Set only by handleKeys on the game thread, and cleared by pressed() or resetKeys, so each
   * press is seen at most once.
   */
  static boolean[] keysLatched=new boolean[100];
  /**
   * Key indices passed from the event thread to the game thread, in order.
   */
  static Vector keyQueue=new Vector();

  /** Per text box: x, y, w, h, mode, area x, y, w, h, dx, dy, offset x, offset y, scrolling. */
  static int[][] textBoxes=new int[5][14];

  /**
   * Written by saveRecords and read by loadSavedGame in one fixed order.
   */
  public static int unlockedLevels=1;
  public static int bestScore=0;
  public static byte bestLevel=0;
  public static int bestChallengeResult=0;
  /**
   * Snapshot taken by saveGame at level start and at pause, so a story level can resume.
   */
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
  /**
   * Filled by loadLevel: 0 fish needed (0 means no goal), 1 fish speed, 2 time limit in seconds (0
   * means none), 3 most fish at once, 4 and 5 the kind range, 6 spawn frames, 7 bite frames.
   * Indexes 10 and 11 pick the two special endings in updatePlay.
   */
  public static int[] modeSettings=new int[12];
  public static boolean freePlayMode=false;
  /**
   * Free play maps it to a level by stage%30+1, so stage 31 plays level 2.
   */
  public static int freePlayStage=0;
  /**
   * When true, changeState(80) clears the whole run; when false, it carries the totals on.
   */
  public static boolean freshStart=false;
  public static boolean tutorialPromptActive=false;

  /** The player's left edge and facing, and the hook: 0 at the rod, 1 flying, 2 in the water. */
  static int playerX;
  static int playerDir=1;
  static int hookState=0;
  /**
   * The sub values hold hundredths of a pixel not yet moved.
   */
  static int hookX,hookY,hookVelX,hookVelY,hookSubX,hookSubY;
  /**
   * Index into the fish arrays, or -1; at most one fish bites at a time.
   */
  static int bitingFish=-1;
  /** Fish: position, kind, direction, state (0 swims, 1 bites, 2 swims off), bite timer, animation. */
  static int fishCount=0;
  /**
   * Parallel arrays with room for 8 fish, kept packed in slots 0 to fishCount-1 by removeFish.
   */
  static int[] fishX=new int[8],fishY=new int[8],fishKind=new int[8],fishDir=new int[8],fishState=new int[8],fishTimer=new int[8];
  /**
   * Animation states from newSpriteState; entry 6 is drawn as the frame.
   */
  static int[][] fishAnim=new int[8][];
  static int splashCount=0;
  static int[] splashX=new int[4],splashY=new int[4];
  static int[][] splashAnim=new int[4][];
  /**
   * frame counts updates, spawnTimer counts frames, stateTimer and secondTimer count scaled
   * milliseconds, and catchTimer counts frames of catch text.
   */
  static int frame,spawnTimer,stateTimer,secondTimer,catchTimer;
  static String catchText="";
  /** Per level kind: goal, speed, time, most fish, first and last kind, spawn and bite frames. */
  static final int[][] modeRows={{3,1,99,2,0,1,40,60,0,0,0,0},{5,1,90,4,0,19,30,40,0,0,0,0},{0,2,60,4,0,19,25,30,0,0,0,0}};

  /**
   * The size is read only after switching to full screen.
   */
  public GameCanvas(GameMidlet midlet){
    setFullScreenMode(true);
    screenWidth=getWidth();
    screenHeight=getHeight();
  }

  /**
   * With a 50 ms base and 20 ms of work it sleeps 30 ms. With 130 ms of work it does not sleep,
   * and timeScale is capped at 100.
   */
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
      int length=(int)(System.currentTimeMillis()-start);
      // An early wake still gives at least half the base, so scaled speeds never fall below half.
      timeScale=Math.max(timeScaleBase/2,Math.min(timeScaleBase*2,length));
    }
  }

  /**
   * A null scene with no loader draws nothing. The menu is drawn while it holds input or outside
   * the game states, which keeps the pause scene over the game.
   */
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
    // Items take four ints each, with the type at offset 2; only the first type 10 or 11 item is
    // drawn.
    int[] items=GameMidlet.scenes[GameMidlet.currentScene];
    for(int i=0;i<GameMidlet.itemCount && i<items.length/4;i++){
      int type=items[(i<<2)+2];
      if(type!=10 && type!=11) continue;
      // The clip is reset to the full screen first, since drawTextBox restores whatever clip it
      // finds.
      g.setClip(0,0,screenWidth,screenHeight);
      // The box is sprite 0's height (offset 5) and uses single-line mode 256.
      setTextBox(2,0,0,screenWidth,GameMidlet.spriteData[5],256);
      drawTextBox(GameMidlet.itemTexts[i],2,2,g,3,colors[2],colors[3]);
      return;
    }
  }

  /**
   * States 80, 17, 48, 4 and 7 show text screens over the water, and 32 is the play itself.
   */
  static boolean isGameRunning(){
    return gameState==80 || gameState==17 || gameState==32 || gameState==48 || gameState==4 || gameState==7;
  }

  /**
   * Latched keys are cleared first, so a press that led to the change does not also act in the new
   * state.
   */
  public static void changeState(int state){
    gameState=state;
    resetKeys();
    switch(state){
      case 1:
        GameMidlet.loadLocaleFile();
        GameMidlet.selectLocale(System.getProperty("microedition.locale"));
        GameMidlet.loadSpriteData();
        // Every sprite whose first entry is not -1 gets entry 9 set to 1 before its image is
        // loaded.
        for(int i=0;i<GameMidlet.spriteImages.length;i++){
          if(GameMidlet.spriteData[i*10]!=-1) GameMidlet.spriteData[i*10+9]=1;
        }
        GameMidlet.initSounds();
        GameMidlet.loadConfig();
        loadSavedGame();
        GameMidlet.loadSpriteImages();
        // The recursive call leaves the game in state 96; the outer call chooses no music for
        // state 1.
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
      // SoundThread stops, and run exits when it next checks gameState.
      case 3:
        GameMidlet.stopAllSounds();
        SoundThread.running=false;
        break;
      case 80:
        // A fresh run zeroes money and settings. A continued level sets sessionScore from
        // levelScore, which resetGame alone clears, so earlier levels' money is kept.
        if(freshStart){
          resetGame();
          progress=0;
          stageCounter=0;
        }else{
          sessionScore=levelScore;
        }
        resetPlayer();
        resetObjects();
        resetEffects();
        resetCounters();
        // Clearing the time limit after loadLevel means free play never times out, and it is not
        // saved.
        if(freePlayMode){
          currentLevel=(byte)(freePlayStage%30+1);
          loadLevel(currentLevel);
          modeSettings[2]=0;
        }else{
          loadLevel(currentLevel);
          saveGame();
        }
        break;
      case 48:
        // Five per unused second: a 60 s limit with 42 s used gives 90. Only the next level is
        // unlocked, and never beyond 30.
        bonus=modeSettings[2]>0 ? (modeSettings[2]-stageCounter)*5:0;
        levelScore+=bonus;
        sessionScore+=bonus;
        if(currentLevel<30 && unlockedLevels<=currentLevel) unlockedLevels=currentLevel+1;
        saveRecords();
        break;
      case 4:
      case 7:
        // GameMidlet.score is what saveRecords stores as the last score.
        GameMidlet.score=sessionScore;
        saveRecords();
        break;
    }
    // States without music leave the current sound playing. Play cycles 6, 7, 8 by level, so level
    // 4 gets 6.
    int music=-1;
    switch(state){
      case 80: music=4; break;
      case 32: music=6+(currentLevel-1)%3; break;
      case 48: music=2; break;
      case 4: music=3; break;
      case 7: music=5; break;
    }
    if(music>=0){
      GameMidlet.stopAllSounds();
      GameMidlet.triggerSound(music);
    }
  }

  static boolean isStoryLevel(){
    return !freePlayMode && currentLevel>=1 && currentLevel<=30;
  }

  /** The saved game becomes the level as it is now. */
  static void saveGame(){
    // Also written to the store at once through saveRecords.
    savedGameFlag=1;
    savedLevel=currentLevel;
    savedLevelScore=levelScore;
    savedProgress=progress;
    savedBonus=bonus;
    savedStageCounter=stageCounter;
    saveRecords();
  }

  /** A latched game key, forgotten once read. */
  static boolean pressed(int id){
    boolean p=keysLatched[id];
    keysLatched[id]=false;
    return p;
  }

  /** One frame of the game state: its keys, timers and, in state 32, the play. */
  void updateState(){
    // Nothing runs while the menu holds input, so the pause scene freezes play.
    if(!isGameRunning() || GameMidlet.inputEnabled) return;
    // Action 15 is the -6 key and 20 the -7 key; the second pauses and then sends command 3331.
    if(pressed(15)){
      pause();
      return;
    }
    if(pressed(20)){
      pause();
      GameMidlet.handleCommand(3331,0);
      return;
    }
    frame++;
    updateEffects();
    switch(gameState){
      case 80:
        // The intro waits for action 90; state 17 lasts 2000 scaled ms, about 40 frames at 50 ms.
        if(pressed(90)) changeState(17);
        break;
      case 17:
        stateTimer+=timeScale;
        if(stateTimer>=2000) changeState(32);
        break;
      case 32:
        updatePlay();
        break;
      case 48:
        // freshStart is set false so the next level keeps the run's money; after level 30 the
        // final screen, state 7, follows.
        if(pressed(90)){
          progress=0;
          stageCounter=0;
          bonus=0;
          if(currentLevel<30){
            currentLevel++;
            freshStart=false;
            changeState(80);
          }else{
            changeState(7);
          }
        }
        break;
      case 4:
      case 7:
        if(pressed(90)){
          GameMidlet.enableInput();
          // Both end screens give input back to the menu and return through command 13.
          GameMidlet.handleCommand(13,0);
        }
        break;
    }
  }

  /**
   * Integer division truncates: scaled(2) at 25 ms gives 1, and scaled(1) at 49 ms gives 0.
   */
  static int scaled(int v){
    return v*timeScale/timeScaleBase;
  }

  static short[] sprites(){
    return GameMidlet.spriteData;
  }

  /** The water's top and the pier's top, stacked as the menu background draws them. */
  static int waterTop(){
    // Sprites take ten entries each, offset 5 being the height used for fish, so this is the
    // screen height less the heights of sprites 55, 56 and 57.
    return screenHeight-sprites()[555]-sprites()[565]-sprites()[575];
  }

  static int pierTop(){
    // Higher by sprite 9's height.
    return waterTop()-sprites()[95];
  }

  /**
   * Fish are updated before the goal test, so a fish landed this frame counts at once.
   */
  void updatePlay(){
    secondTimer+=timeScale;
    if(secondTimer>=1000){
      secondTimer-=1000;
      stageCounter++;
    }
    if(catchTimer>0) catchTimer--;
    if(isKeyPressed(25)){
      playerDir=-1;
      playerX=Math.max(0,playerX-scaled(2));
    }
    if(isKeyPressed(30)){
      playerDir=1;
      // Clamped so the player sprite (7, width at offset 4) stays on screen.
      playerX=Math.min(screenWidth-sprites()[74],playerX+scaled(2));
    }
    // Read once: it throws from the rod, lands a biting fish, or is dropped.
    boolean strike=pressed(35);
    if(strike && hookState==0){
      // The same throw as the menu's: hundredths of a pixel per frame, slowing and falling.
      hookState=1;
      hookX=playerX+sprites()[74]/2;
      hookY=pierTop()-sprites()[75];
      // The throw goes the way the player faces, at 200 plus randomInt(200) hundredths, and upward
      // at 900 minus randomInt(500).
      hookVelX=playerDir*(GameMidlet.randomInt(200)+200);
      hookVelY=GameMidlet.randomInt(500)-900;
      hookSubX=0;
      hookSubY=0;
      GameMidlet.triggerSound(9);
    }else if(strike && bitingFish>=0){
      landFish(bitingFish);
    }
    if(hookState==1){
      hookSubX+=scaled(hookVelX);
      hookSubY+=scaled(hookVelY);
      // Whole pixels move and the remainder is kept: a sum of 250 moves 2 and keeps 50; -250 moves
      // -2 and keeps -50.
      hookX=Math.max(0,Math.min(screenWidth-sprites()[84],hookX+hookSubX/100));
      hookY+=hookSubY/100;
      hookSubX%=100;
      hookSubY%=100;
      // Drag and gravity act per frame and are not scaled by frame length.
      hookVelX=hookVelX*98/100;
      hookVelY+=60;
      // The hook stops at the water's top and the splash is drawn 5 pixels up and left of it.
      if(hookY>=waterTop()){
        hookY=waterTop();
        hookState=2;
        addSplash(hookX-5,hookY-5);
        GameMidlet.triggerSound(10);
      }
    }else if(hookState==2 && bitingFish<0){
      // Down keys sink the hook to the screen bottom less its height; raising it above the water
      // puts it back at the rod.
      if(isKeyPressed(37)) hookY=Math.min(screenHeight-sprites()[85],hookY+scaled(2));
      if(isKeyPressed(36)){
        hookY-=scaled(2);
        if(hookY<waterTop()) hookState=0;
      }
    }
    updateFish();

    // In state 32 this repeats every frame until the state or the settings change.
    if(modeSettings[0]>0 && progress>=modeSettings[0]){
      if(modeSettings[10]!=0){
        if(tutorialPromptActive){
          GameMidlet.handleCommand(64,0);
        }else{
          GameMidlet.enableInput();
          GameMidlet.handleCommand(13,0);
        }
      }else if(modeSettings[11]!=0){
        // Endless play never leaves the state: progress restarts and the fish get faster by 1.
        reachedLevel++;
        progress=0;
        stageCounter=0;
        modeSettings[1]++;
      }else if(freePlayMode){
        freePlayStage++;
        freshStart=false;
        progress=0;
        stageCounter=0;
        changeState(80);
      }else{
        changeState(48);
      }
    }else if(modeSettings[2]>0 && stageCounter>=modeSettings[2]){
      changeState(4);
    }
  }

  void updateFish(){
    spawnTimer++;
    // Spawning waits for the spawn frames and is capped both by the level's most fish and by the
    // arrays.
    if(spawnTimer>=modeSettings[6] && fishCount<modeSettings[3] && fishCount<fishX.length){
      spawnTimer=0;
      int kind=GameMidlet.randomInRange(modeSettings[4],modeSettings[5]);
      int sprite=10+kind,n=fishCount++;
      fishKind[n]=kind;
      fishDir[n]=GameMidlet.randomInt(2)==0 ? 1:-1;
      // Fish enter from the side they swim away from, fully off screen.
      fishX[n]=fishDir[n]>0 ? -sprites()[sprite*10+4]:screenWidth;
      // Kept 2 pixels inside the water and above the bottom.
      fishY[n]=GameMidlet.randomInRange(waterTop()+2,screenHeight-sprites()[sprite*10+5]-2);
      fishState[n]=0;
      fishAnim[n]=GameMidlet.newSpriteState(sprite,0,0,0);
      GameMidlet.setAnimSequence(fishAnim[n],1);
    }
    // Walked backwards because removeFish moves the last fish, already handled this frame, into
    // slot i.
    for(int i=fishCount-1;i>=0;i--){
      int sprite=10+fishKind[i],w=sprites()[sprite*10+4],h=sprites()[sprite*10+5];
      if(frame%4==0) GameMidlet.advanceAnimation(fishAnim[i]);
      // A biting fish stays still until its bite frames run out, then swims off at double speed
      // and frees the bite.
      if(fishState[i]==1){
        if(--fishTimer[i]<=0){
          fishState[i]=2;
          bitingFish=-1;
          GameMidlet.triggerSound(13);
        }
        continue;
      }
      fishX[i]+=fishDir[i]*scaled(modeSettings[1]*(fishState[i]==2 ? 2:1));
      if(fishX[i]<-w || fishX[i]>screenWidth){
        removeFish(i);
        continue;
      }
      // Only a swimming fish can bite, only while the hook is in the water with no bite yet, and
      // only if the fish's box overlaps the hook's box (sprite 8).
      if(fishState[i]==0 && hookState==2 && bitingFish<0 && hookX<fishX[i]+w && fishX[i]<hookX+sprites()[84]
          && hookY<fishY[i]+h && fishY[i]<hookY+sprites()[85]){
        fishState[i]=1;
        fishTimer[i]=modeSettings[7];
        bitingFish=i;
        GameMidlet.triggerSound(11);
      }
    }
  }

  static void removeFish(int i){
    // The last fish moves into slot i, so order changes. If the biting fish was last, its index
    // follows it.
    fishCount--;
    fishX[i]=fishX[fishCount];
    fishY[i]=fishY[fishCount];
    fishKind[i]=fishKind[fishCount];
    fishDir[i]=fishDir[fishCount];
    fishState[i]=fishState[fishCount];
    fishTimer[i]=fishTimer[fishCount];
    fishAnim[i]=fishAnim[fishCount];
    if(bitingFish==fishCount) bitingFish=i;
  }

  /** The biting fish is landed: its kind's money, one more fish, a weight in tenths of a kilo. */
  static void landFish(int i){
    // Kind 4 gives $30 and a weight of 50 to 125 tenths, shown as 5 to 12.
    int kind=fishKind[i],value=10+5*kind;
    int weight=GameMidlet.randomInRange(10*(kind+1),25*(kind+1));
    levelScore+=value;
    sessionScore+=value;
    progress++;
    // challengeResult keeps the heaviest fish of the run.
    if(weight>challengeResult) challengeResult=weight;
    catchText=GameMidlet.getString(93+kind)+" "+weight/10+GameMidlet.getString(2)+" $"+value;
    catchTimer=30;
    addSplash(fishX[i],fishY[i]);
    GameMidlet.triggerSound(12);
    if(GameMidlet.getOptionFlag(4)) Display.getDisplay(GameMidlet.midletInstance).vibrate(200);
    // Cleared before removeFish, so its index fix-up cannot point the bite at the moved fish.
    bitingFish=-1;
    removeFish(i);
    hookState=0;
  }

  static void addSplash(int x,int y){
    // A fifth splash is dropped while four are shown.
    if(splashCount==splashX.length) return;
    splashX[splashCount]=x;
    splashY[splashCount]=y;
    splashAnim[splashCount]=GameMidlet.newSpriteState(58,0,0,0);
    GameMidlet.setAnimSequence(splashAnim[splashCount],2);
    splashCount++;
  }

  static void updateEffects(){
    for(int i=splashCount-1;i>=0;i--){
      GameMidlet.advanceAnimation(splashAnim[i]);
      // Entry 3 becoming -1 ends the splash, which is then removed by the same swap as the fish.
      if(splashAnim[i][3]==-1){
        splashCount--;
        splashX[i]=splashX[splashCount];
        splashY[i]=splashY[splashCount];
        splashAnim[i]=splashAnim[splashCount];
      }
    }
  }

  /** The pier and water as the menu draws them, the fish, hook, player, splashes and the HUD. */
  void paintGame(Graphics g){
    int w=screenWidth;
    GameMidlet.setPaintBounds(g,0,0,w,screenHeight);
    g.setColor(0x7DA1CF);
    g.fillRect(0,0,w,screenHeight);
    int y=screenHeight-sprites()[555];
    // Tiles of sprite 55's width, each layer animated at its own rate so the waves drift apart.
    for(int x=0;x<w;x+=sprites()[554]){
      GameMidlet.drawSprite(g,x,y,55,(frame/4)%4);
      GameMidlet.drawSprite(g,x,y-sprites()[565],56,(frame/8)%4);
      GameMidlet.drawSprite(g,x,y-sprites()[565]-sprites()[575],57,(frame/7)%4);
    }
    int pier=pierTop();
    // The pier tiles out from the centre. The left run starts at cell 1, then 0, 2, 0; the right
    // run starts at 2, then 0, 2.
    for(int x=w/2,turn=1;x>-sprites()[94];x-=sprites()[94],turn=turn==0 ? 2:0) GameMidlet.drawSprite(g,x,pier,9,turn);
    for(int x=w/2+sprites()[94],turn=2;x<w;x+=sprites()[94],turn=turn==0 ? 2:0) GameMidlet.drawSprite(g,x,pier,9,turn);
    // Fish moving left get flag 0x200 on their frame.
    for(int i=0;i<fishCount;i++) GameMidlet.drawSprite(g,fishX[i],fishY[i],10+fishKind[i],fishAnim[i][6]|(fishDir[i]<0 ? 0x200:0));
    int playerY=pier+sprites()[575]+sprites()[95]-sprites()[75];
    if(hookState!=0){
      g.setColor(0);
      // The line runs from the rod tip above the player to the top centre of the hook.
      g.drawLine(playerX+sprites()[74]/2,pier-sprites()[75],hookX+sprites()[84]/2,hookY);
      GameMidlet.drawSprite(g,hookX,hookY,8,frame%2);
    }
    // + binds before |, so facing right with the hook flying gives 0x4000|3.
    GameMidlet.drawSprite(g,playerX,playerY,7,0x4000|(playerDir>0 ? 2:0)+(hookState==1 ? 1:0));
    for(int i=0;i<splashCount;i++) GameMidlet.drawSprite(g,splashX[i],splashY[i],58,splashAnim[i][6]);

    GameMidlet.drawSprite(g,w/2,0,0,0);
    // Centres font 0 in the top bar, sprite 0's height.
    int top=(sprites()[5]-fonts[0].getHeight())/2;
    GameMidlet.drawTextItem(g,4,top,"$"+sessionScore,99,0,4,colors[2],0);
    // The seconds left, never below 0, are shown only when there is a limit; the right side shows
    // goal progress, or in level 33 the heaviest catch.
    if(modeSettings[2]>0) GameMidlet.drawTextItem(g,w/2,top,""+Math.max(0,modeSettings[2]-stageCounter),99,1,4,colors[2],0);
    if(modeSettings[0]>0){
      GameMidlet.drawTextItem(g,w-4,top,progress+"/"+modeSettings[0],99,2,4,colors[2],0);
    }else if(currentLevel==33){
      GameMidlet.drawTextItem(g,w-4,top,challengeResult/10+GameMidlet.getString(2),99,2,4,colors[2],0);
    }

    // Wrapped 10 pixels narrower than the screen and centred below the top bar.
    String[] lines=GameMidlet.wrapText(stateText(),fonts[2],w-10,0);
    y=sprites()[5]+4;
    for(int i=0;i<lines.length;i++,y+=fonts[2].getHeight()){
      GameMidlet.drawTextItem(g,w/2,y,lines[i],2,1,1,colors[12],0);
    }
  }

  /** The lines the game shows over the water: the state's screen, a catch, or a hint. */
  static String stateText(){
    String text="";
    switch(gameState){
      case 80:
        text=GameMidlet.getString(6)+" "+currentLevel+"\n"+GameMidlet.getString(65645+currentLevel-1)+"\n\n"
            +GameMidlet.getString(118)+": "+modeSettings[0]+" "+GameMidlet.getString(124)
            +(modeSettings[2]>0 ? "\n"+GameMidlet.getString(117)+": "+modeSettings[2]:"")+"\n\n"+continueText();
        break;
      case 17:
        text=GameMidlet.getString(113);
        break;
      case 32:
        // In play, a catch's text is shown first. Tutorial hints follow the bite and hook state,
        // and endless play shows the next level reached.
        if(catchTimer>0) text=catchText;
        else if(modeSettings[10]!=0) text=bitingFish>=0 ? keyName(35)+": "+GameMidlet.getString(122)
            :hookState==0 ? keyName(35)+": "+GameMidlet.getString(120):GameMidlet.getString(121);
        else if(modeSettings[11]!=0 && modeSettings[0]>0) text=GameMidlet.getString(123)+" "+(reachedLevel+1);
        break;
      case 48:
        text=GameMidlet.getString(114)+"\n\n"+GameMidlet.getString(115)+": $"+bonus+"\n$"+sessionScore+"\n\n"+continueText();
        break;
      case 4:
      case 7:
        text=GameMidlet.getString(gameState==4 ? 116:119)+"\n\n$"+sessionScore+"\n\n"+continueText();
        break;
    }
    return text;
  }

  static String continueText(){
    // Names the key for action 90, the -5 key, next to string 55.
    return keyName(90)+": "+GameMidlet.getString(55);
  }

  /** A new run: no money, settings, stage or catch yet. */
  public static void resetGame(){
    // With the settings zeroed, loadLevel fills levels 31-33 wholly from modeRows unless a command
    // has set some since.
    for(int i=0;i<modeSettings.length;i++) modeSettings[i]=0;
    levelScore=0;
    sessionScore=0;
    bonus=0;
    reachedLevel=0;
    challengeResult=0;
  }

  public static void resetPlayer(){
    // Centres the player sprite on the screen.
    playerX=(screenWidth-sprites()[74])/2;
    playerDir=1;
    hookState=0;
  }

  public static void resetObjects(){
    fishCount=0;
    bitingFish=-1;
  }

  public static void resetEffects(){
    splashCount=0;
  }

  public static void resetCounters(){
    frame=0;
    spawnTimer=0;
    stateTimer=0;
    secondTimer=0;
    catchTimer=0;
    // Clears latched keys only; held flags and the queue stay.
    resetKeys();
  }

  /**
   * Levels 1-30 set every setting from the level. The tutorial (31), endless (32) and challenge
   * (33) fill only those still 0, so that what their command set stays.
   */
  public static void loadLevel(int level){
    // Level 10 gives goal 6, speed 2, 60 s, 3 fish, kinds 4 to 7, spawn 30 and bite 40 frames.
    // Level 30 gives 13, 4, 7 fish, kinds 16 to 19, 10 and 20.
    if(level<=30){
      int[] row={3+level/3,1+level/10,60,2+level/6,(level-1)*16/29,(level-1)*16/29+3,40-level,50-level,0,0,0,0};
      System.arraycopy(row,0,modeSettings,0,row.length);
    }else{
      for(int i=0;i<modeSettings.length;i++){
        if(modeSettings[i]==0) modeSettings[i]=modeRows[level-31][i];
      }
    }
  }

  /** The game thread's key work: the menu takes the keys while it has input, else the game. */
  void handleKeys(){
    // Drained whole each frame, so several presses made in one frame all take effect.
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
        // Select runs the top softkey item when there is one, or command 1.
        GameMidlet.handleCommand(GameMidlet.topSoftkeyItem!=-1 ? GameMidlet.topSoftkeyItem:1,0);
        break;
      case 15:
        // A softkey whose state is -1 does nothing.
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

  /**
   * Unknown codes are ignored. Held flags change at once, but latches and menu moves wait for the
   * game thread.
   */
  protected void keyPressed(int keyCode){
    int k=keyIndex(keyCode);
    if(k<0) return;
    for(int i=0;i<keyActions[k].length;i++) keysHeld[keyActions[k][i]]=true;
    keyQueue.addElement(new Integer(k));
  }

  protected void keyReleased(int keyCode){
    int k=keyIndex(keyCode);
    if(k<0) return;
    // Keys share ids, so releasing 50 clears 55 and 36 even while -1 is held.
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
    // Drops presses that handleKeys has not yet read; held and latched flags stay.
    keyQueue.removeAllElements();
  }

  /** The phone key's name: the first key that sets the id. */
  public static String keyName(int id){
    for(int k=0;k<keyCodes.length;k++){
      for(int i=0;i<keyActions[k].length;i++){
        // Action 90 gives the name of code -5, the first key that sets it.
        if(keyActions[k][i]==id) return GameMidlet.gameCanvas.getKeyName(keyCodes[k]);
      }
    }
    return "";
  }

  /**
   * Sets only the box and mode; the clip area and scroll are set apart, and an area width of 0
   * adds no clip.
   */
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
    // New steps restart both slide offsets.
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
    // Intersected with the current clip and restored at the end.
    if(b[7]>0) g.clipRect(b[5],b[6],b[7],b[8]);
    String[] lines;
    int y=b[1],align=0,lineH=f.getHeight();
    if((b[4]&256)!=0){
      lines=new String[]{text};
    }else{
      lines=GameMidlet.wrapText(text,f,b[2],0);
    }
    int textH=lines.length*lineH;
    // The offset moves by dy on each draw. Once the text has gone wholly above, it restarts from
    // the box's bottom: with a height of 40, 60 pixels of text and dy -1, the offset runs from 0
    // to -61, then jumps to 40.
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
      // The same rule across: the line restarts at the right edge once wholly past the left.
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
    // A second pause does nothing until resume clears the flag.
    if(paused) return;
    paused=true;
    GameMidlet.pauseAllSounds();
    if(isGameRunning()){
      // A story level in progress is saved so it can be resumed from the menu.
      if((gameState==17 || gameState==32) && isStoryLevel()) saveGame();
      GameMidlet.enterScene(15);
      GameMidlet.enableInput();
    }
  }

  public void resume(){
    paused=false;
    GameMidlet.resumeAllSounds();
  }

  protected void hideNotify(){
    pause();
  }

  protected void showNotify(){
    // During a game the pause scene stays up, and play waits for the menu to resume it.
    if(!isGameRunning()) resume();
  }

  protected void sizeChanged(int w,int h){
    screenWidth=w;
    screenHeight=h;
  }

  /** Store 2: progress, bests, the last score and the saved game. */
  public static void saveRecords(){
    // The fields must stay in the order loadSavedGame reads them; a failed write is ignored and
    // the buffer is still flushed.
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
    // A short record stops at the failing read and leaves the later fields as they were.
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
