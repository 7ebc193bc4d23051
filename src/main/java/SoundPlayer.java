/*
 * Plays short sound effects through the Nokia Sound API on a worker thread, and also holds saved
 * settings, a maximum wave and a five-entry high-score table. Game code offers a slot number, and
 * the offer methods only record a candidate and mark it pending. The worker, polling every 10 ms,
 * then stops every sound and plays that candidate. Each slot's priority decides whether a new
 * offer may replace the pending or playing one, and the listener callback returns the state to
 * idle when playback ends.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

class SoundPlayer implements SoundListener, Runnable
{
  /**
   * Slot numbers index soundFiles, sounds and priorities.
   */
  public static final int SHOT_DAODAN = 1;
  public static final int SHOT_GUANGDAN = 2;
  public static final int SHOT_HUODAN = 3;
  public static final int SHOT_YOUDAN = 4;
  public static final int SHOT_JIDAN = 5;
  public static final int SHOT_BISHA = 6;
  public static final int SHOT_JIAN = 7;
  public static final int SHOT_ZHUA = 8;
  public static final int SHOT_ZHUAN = 9;
  public static final int SOUND_SLOT_10 = 10;
  public static final int BG_LOSE_SOUND = 11;
  public static final int BG_PASS_SOUND = 12;
  public static final int SOUND_SLOT_13 = 13;
  public static final int BOSS_D_SOUND = 14;
  public static final int OTHER_GETARM_SOUND = 15;
  public static final int OTHER_GETPROP_SOUND = 16;
  public static final int OTHER_MENU_SOUND = 17;
  public static final int SOUND_SLOT_19 = 19;
  public static final int SOUND_SLOT_20 = 20;
  private static final int STATE_IDLE = 2000;
  private static final int STATE_PENDING = 2001;
  private static final int STATE_PLAYING = 2002;
  private static final int STATE_CLOSING = 2003;
  private int[] highScores = new int[5];
  private boolean effectsEnabled = true;
  private boolean playbackEnabled = true;
  private boolean musicEnabled = true;
  private int maxWave = 0;
  /**
   * Last slot that started playing: -1 until the first play, and stopping does not reset it.
   */
  private int playingSound = -1;
  private String[] soundFiles = buildSoundFiles();
  /**
   * Sounds are built on first use and discarded by every stopAllSounds, so each restart reads the
   * resource again.
   */
  private Sound[] sounds = new Sound[20];
  /**
   * Slots with no entry keep priority 0, the lowest; candidateSound starts at 0, so the first
   * compare is against priority 0.
   */
  private int[] priorities = buildPriorities();
  private InputStream stream;
  private boolean resetRequested = false;
  private boolean stopRequested = false;
  private Thread worker;
  private int state = STATE_IDLE;
  private int candidateSound;
  private boolean workerDone = false;

  /**
   * The worker thread starts at once, so polling begins before the caller has changed any setting.
   */
  public SoundPlayer()
  {
    this.worker = new Thread(this);
    this.worker.start();
  }

  public void requestStop()
  {
    this.stopRequested = true;
  }

  private String[] buildSoundFiles()
  {
    String[] files = new String[20];
    files[SHOT_DAODAN] = "shot_daodan.ott";
    files[SHOT_GUANGDAN] = "shot_guangdan.ott";
    files[SHOT_HUODAN] = "shot_huodan.ott";
    files[SHOT_YOUDAN] = "shot_youdan.ott";
    files[SHOT_JIDAN] = "shot_jidan.ott";
    files[SHOT_BISHA] = "shot_bisha.ott";
    files[SHOT_JIAN] = "shot_jian.ott";
    files[SHOT_ZHUA] = "shot_zhua.ott";
    files[SHOT_ZHUAN] = "shot_zhuan.ott";
    files[BG_LOSE_SOUND] = "bg_lose.ott";
    files[BG_PASS_SOUND] = "bg_pass.ott";
    files[BOSS_D_SOUND] = "boss_d.ott";
    files[OTHER_GETARM_SOUND] = "other_getarm.ott";
    files[OTHER_GETPROP_SOUND] = "other_getprop.ott";
    files[OTHER_MENU_SOUND] = "other_menu.ott";
    return files;
  }

  private int[] buildPriorities()
  {
    int[] priorities = new int[20];
    priorities[SHOT_ZHUA] = 210;
    priorities[SHOT_ZHUAN] = 210;
    priorities[SHOT_JIAN] = 210;
    priorities[SHOT_GUANGDAN] = 211;
    priorities[SHOT_HUODAN] = 211;
    priorities[SHOT_DAODAN] = 211;
    priorities[SHOT_JIDAN] = 211;
    priorities[SHOT_YOUDAN] = 211;
    priorities[OTHER_GETARM_SOUND] = 209;
    priorities[OTHER_GETPROP_SOUND] = 220;
    priorities[SHOT_BISHA] = 221;
    priorities[BOSS_D_SOUND] = 224;
    priorities[BG_LOSE_SOUND] = 225;
    priorities[BG_PASS_SOUND] = 225;
    priorities[OTHER_MENU_SOUND] = 100;
    return priorities;
  }

  private byte[] readSoundBytes(int slot) throws Exception
  {
    // getResourceAsStream returns null for a missing file and the read then throws; createSound
    // catches this and leaves the slot null.
    InputStream input = getClass().getResourceAsStream("/" + this.soundFiles[slot]);
    // The resource is read to its end, up to 1024 bytes at a time.
    byte[] buffer = new byte[1024];
    ByteArrayOutputStream data = new ByteArrayOutputStream();
    int count;
    while ((count = input.read(buffer)) > 0)
      data.write(buffer, 0, count);
    input.close();
    return data.toByteArray();
  }

  private void createSound(int slot)
  {
    try
    {
      byte[] data = readSoundBytes(slot);
      this.sounds[slot] = new Sound(data, 1);
      // Registering this object as listener is what lets soundStateChanged return the state to
      // idle when playback ends.
      this.sounds[slot].setSoundListener(this);
    }
    catch (Exception e)
    {
      System.out.println("error:createSound: " + e.toString());
    }
  }

  private void playSound(int slot, int loops)
  {
    try
    {
      try
      {
        Thread.sleep(1L);
      }
      catch (Exception e)
      {
      }

      if (this.sounds[slot] == null)
        createSound(slot);
      try
      {
        this.sounds[slot].play(loops);
        // These two assignments run only if play returns normally.
        this.playingSound = slot;
        this.state = STATE_PLAYING;
      }
      catch (Exception e)
      {
        System.out.println("m_midi.start:" + e.toString());
      }
    }
    catch (Exception e)
    {
      System.out.println("midiPlayActor:" + e.toString());
    }
  }

  private void stopAllSounds()
  {
    try
    {
      Thread.sleep(1L);
    }
    catch (Exception e)
    {
    }

    // Each slot is stopped and then dropped; if stop throws, that slot keeps its Sound and the
    // loop goes on to the next.
    for (int i = 0; i < this.sounds.length; i++)
    {
      try
      {
        if (this.sounds[i] != null)
        {
          this.sounds[i].stop();
        }

        this.sounds[i] = null;
      }
      catch (Exception e)
      {
        System.out.println("midiClose:" + e.toString());
      }
    }

    if (this.stream != null)
    {
      try
      {
        this.stream.close();
      }
      catch (Exception e)
      {
        System.out.println("Stream.close:" + e.toString());
      }

      this.stream = null;
    }

    // Ending at idle means the next offer is accepted without a priority compare.
    this.state = STATE_IDLE;
    try
    {
      Thread.sleep(1L);
    }
    catch (Exception e)
    {
    }
  }

  public void soundStateChanged(Sound sound, int event)
  {
    // Any event other than Sound.SOUND_PLAYING returns to idle, so the next offer is taken
    // without a priority compare.
    if (event != Sound.SOUND_PLAYING)
    {
      this.state = STATE_IDLE;
    }
  }

  public void requestReset()
  {
    this.resetRequested = true;
  }

  public int getPlayingSound()
  {
    // Only slot 19 is reported; any other last-played slot, or none, gives -1.
    if (this.playingSound == 19)
    {
      return this.playingSound;
    }
    return -1;
  }

  public void offerSound(int sound)
  {
    // A strictly greater priority is needed to replace the candidate, which while playing is the
    // current sound. With SHOT_JIAN (210) pending, SHOT_DAODAN (211) replaces it but
    // OTHER_GETARM_SOUND (209) is dropped; the menu sound (100) only plays from idle.
    if ((this.playbackEnabled) && ((this.state == STATE_IDLE) || (this.priorities[sound] > this.priorities[this.candidateSound])))
    {
      this.candidateSound = sound;
      this.state = STATE_PENDING;
    }
  }

  public void offerPrioritySound(int sound)
  {
    // This is gated by effectsEnabled instead and also accepts equal priority, so a second 211
    // shot restarts the first.
    if ((this.effectsEnabled) && ((this.state == STATE_IDLE) || (this.priorities[sound] >= this.priorities[this.candidateSound])))
    {
      this.candidateSound = sound;
      this.state = STATE_PENDING;
    }
  }

  private void restartSound(int slot)
  {
    stopAllSounds();
    // Slots 10 and 13 are played with a loop count of 0, and every other slot with 1.
    if ((slot == 10) || (slot == 13))
    {
      playSound(slot, 0);
    }
    else
    {
      playSound(slot, 1);
    }
  }

  public void run()
  {
    // The loop runs until stopWorker clears worker. A pending sound is started before the 10 ms
    // sleep, and stop and reset requests are handled after it, both by stopping every sound.
    while (this.worker != null)
    {
      if (this.state == STATE_PENDING)
        restartSound(this.candidateSound);
      try
      {
        Thread.sleep(10L);
      }
      catch (Exception e)
      {
      }

      if (this.stopRequested)
      {
        this.stopRequested = false;
        stopAllSounds();
      }

      if (this.resetRequested)
      {
        this.resetRequested = false;
        stopAllSounds();
      }
    }

    this.workerDone = true;
  }

  public boolean getEffectsEnabled()
  {
    return this.effectsEnabled;
  }

  public void setEffectsEnabled(boolean enabled)
  {
    // Unlike playback, disabling effects only blocks new offerPrioritySound calls and leaves a
    // playing sound running.
    this.effectsEnabled = enabled;
  }

  public boolean getPlaybackEnabled()
  {
    return this.playbackEnabled;
  }

  public void setPlaybackEnabled(boolean enabled)
  {
    this.playbackEnabled = enabled;
    // Turning playback off asks the worker to stop whatever is playing on its next pass; turning
    // it on starts nothing.
    if (!enabled)
    {
      requestReset();
    }
  }

  public boolean getMusicEnabled()
  {
    return this.musicEnabled;
  }

  public void setMusicEnabled(boolean enabled)
  {
    this.musicEnabled = enabled;
  }

  private void stopWorker()
  {
    this.worker = null;
    // Waits at most ten 10 ms naps, about 100 ms, for run to set workerDone; if it is still unset,
    // release carries on anyway.
    for (int i = 0; i < 10; i++)
    {
      try
      {
        Thread.sleep(10L);
      }
      catch (Exception e)
      {
      }
      if (this.workerDone)
        break;
    }
  }

  /**
   * After release no sounds may be offered, since the offer methods read priorities, which is now
   * null.
   */
  public void release()
  {
    stopWorker();
    stopAllSounds();
    this.soundFiles = null;
    this.sounds = null;
    this.stream = null;
    this.priorities = null;
  }

  public void readState(DataInputStream stream)
    throws Exception
  {
    // The field order must match writeState: two booleans, maxWave, then the five high scores, 26
    // bytes in all. musicEnabled is not stored.
    this.playbackEnabled = stream.readBoolean();
    this.effectsEnabled = stream.readBoolean();
    this.maxWave = stream.readInt();

    for (int i = 0; i < this.highScores.length; i++)
      this.highScores[i] = stream.readInt();
  }

  public void writeState(DataOutputStream stream)
    throws Exception
  {
    stream.writeBoolean(this.playbackEnabled);
    stream.writeBoolean(this.effectsEnabled);
    stream.writeInt(this.maxWave);

    for (int i = 0; i < this.highScores.length; i++)
      stream.writeInt(this.highScores[i]);
  }

  public void addHighScore(int score)
  {
    // Keeps the table in descending order by carrying the displaced score downward, and the lowest
    // score falls off. Example: [500,300,100,0,0] plus 400 yields [500,400,300,100,0]. A score
    // equal to an entry goes after it, because only a strictly greater one swaps.
    for (int i = 0; i < this.highScores.length; i++)
    {
      if (score > this.highScores[i])
      {
        int temp = this.highScores[i];
        this.highScores[i] = score;

        score = temp;
      }
    }
  }

  public int[] getHighScores()
  {
    // The stored array itself is returned, so a caller writing to it changes the table that
    // writeState saves.
    return this.highScores;
  }

  public void updateMaxWave(int wave)
  {
    // Keeps only the largest wave seen; lower or equal values are ignored.
    if (wave > this.maxWave)
    {
      this.maxWave = wave;
    }
  }

  public int getMaxWave()
  {
    return this.maxWave;
  }
}
