import javax.microedition.lcdui.Graphics;

/**
 * Covers the canvas while a state is entered on its own thread: the screen in one colour and a
 * progress bar. Entering state 1 loads everything and moves progress to 100.
 */
public class SceneTransition implements Runnable {

  public int progress;
  int state;
  int color;

  public SceneTransition(GameCanvas canvas,int state,int color){
    this.state=state;
    this.color=color;
    progress=0;
    // Set before the thread starts, so a loader is visible from construction on; run clears it
    // only after changeState returns.
    GameCanvas.loader=this;
    new Thread(this).start();
  }

  public void run(){
    // One frame first, so that the caller's own disableInput comes before the new state.
    try{
      Thread.sleep(GameCanvas.timeScaleBase);
    }catch(InterruptedException e){}
    GameCanvas.changeState(state);
    GameCanvas.loader=null;
  }

  public void paint(Graphics g){
    int w=GameCanvas.screenWidth,h=GameCanvas.screenHeight;
    g.setClip(0,0,w,h);
    g.setColor(color==-1 ? 0xFFFFFF : color);
    g.fillRect(0,0,w,h);
    // The bar is three quarters of the width, centred, and 8 pixels high about the middle. For a
    // 240-wide screen it is 180 wide and starts at x 30.
    int barW=w*3/4,barX=(w-barW)/2,barY=h/2-4;
    g.setColor(0x1F3552);
    // progress runs from 0 to 100. At 50 on that screen, 90 of the 180 pixels are filled.
    g.fillRect(barX,barY,barW*progress/100,8);
    g.drawRect(barX,barY,barW,8);
  }
}
