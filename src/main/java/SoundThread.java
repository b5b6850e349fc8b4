import java.util.Vector;

/**
 * Starts and stops the players for GameMidlet: queued sound ids go to requestSound, the one
 * waiting is played, and in native-loop mode a sound whose stop time has passed is finished and
 * handed to onSoundEnded, which loops it or starts its follow-up.
 */
public class SoundThread extends Thread {

  public static boolean running = false;
  static Vector queue = new Vector();

  public SoundThread(){
    // The loop in run goes on only while this is true. Clearing it ends the thread after its
    // current sleep.
    running=true;
  }

  public static void enqueue(int soundId){
    queue.addElement(new Integer(soundId));
  }

  /**
   * GameMidlet releases a sound and starts another in one call, so the release takes effect at
   * once instead of waiting for the queue.
   */
  public static void release(int soundId){
    queue.removeElement(new Integer(soundId));
    GameMidlet.stopSound(soundId);
  }

  public void run(){
    while(running){
      // Drains every queued id in arrival order before the stop checks.
      while(queue.size()>0){
        int soundId=((Integer)queue.elementAt(0)).intValue();
        queue.removeElementAt(0);
        GameMidlet.requestSound(soundId);
      }
      GameMidlet.cancelPendingSound();
      if(GameMidlet.nativeLoop){
        long now=System.currentTimeMillis();
        for(int i=0;i<GameMidlet.soundCount;i++){
          // Only players with status 0 whose stop time has passed are handled.
          if(GameMidlet.playerStatus[i]!=0 || GameMidlet.playerStopTime[i]>now) continue;
          // Set to 2 before onSoundEnded, so a later pass skips this player unless onSoundEnded
          // sets it to 0 again.
          GameMidlet.playerStatus[i]=2;
          // When onSoundEnded returns false, the sound neither loops nor has a follow-up, so its
          // player is released.
          if(!GameMidlet.onSoundEnded(i)) release(GameMidlet.playerState[i][0]);
        }
      }
      try{
        Thread.sleep(50);
      }catch(InterruptedException e){}
    }
  }
}
