/*
 * Plays one MIDI resource through the Mobile Media API, and keeps all of its state in static
 * fields shared by every instance. A caller enables it with activate and names the resource with
 * setSource; until activate runs, play, playLooped and stop do nothing. play reads the resource
 * into memory and builds a realized, prefetched player without starting it. playLooped starts that
 * player, building it first if needed, and stop releases it.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class MidiPlayer implements PlayerListener {
    
    /**
     * mimeIndex selects from this array, which has one entry, so 0 is the only index in range.
     */
    final static String[] mimeTypes = {
        "audio/midi"
    };
    
    /**
     * Stays -1 until activate sets it to 0; the public playback methods act only when it is 0.
     */
    static int state = -1;
    private static String resourcePath;
    private static int mimeIndex;
    private static Player player;
    
    public int activate() {
        state = 0;
        return state;
    }
    
    public void setSource(String resourcePath, int mimeIndex) {
        MidiPlayer.resourcePath = resourcePath;
        MidiPlayer.mimeIndex = mimeIndex;
    }
    
    public static void play() {
        if (state == 0) {
            loadPlayer();
        }
    }
    
    public static void playLooped(int loops) {
        if (state == 0) {
            // -2 is mapped to -1, which Player.setLoopCount treats as looping without end; any
            // other count passes through unchanged.
            startPlayback(loops == -2 ? -1 : loops);
        }
    }
    
    public static void stop() {
        if (state == 0) {
            release();
        }
    }
    
    private static boolean loadPlayer() {
        boolean error = false;
        
        // A null result returns before release, so a player loaded earlier is kept.
        byte media[] = readResource(resourcePath, AdvMain.instance);
        if (media == null) {
            return false;
        }
        // The old player is released before the new one is created, so at most one is held at a
        // time.
        release();
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(media);
            Player mp = Manager.createPlayer(bais, mimeTypes[mimeIndex]);
            
            if (mp != null) {
                // realize and then prefetch bring the player to PREFETCHED, the state
                // startPlayback needs before it will start.
                mp.realize();
                mp.prefetch();
                player = mp;
            } else {
                error = true;
            }
            bais.close(); bais = null;
            
        } catch (Exception e) {
            e.printStackTrace();
            error = true;
        }
        
        return !error;
    }
    
    private static void startPlayback(int loops) {
        if (player == null && !loadPlayer()) {
            return ;
        }
        if (player.getState() == Player.CLOSED) {
            return ;
        }
        
        try {
            // A running player is left alone, so repeated calls neither restart it nor change its
            // loop count.
            if(player.getState() == Player.STARTED) { return; }
            if(player.getState() == Player.PREFETCHED) {
                player.setLoopCount(loops);
                player.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private static void release() {
        if (player == null) {
            return ;
        }
        
        if (player.getState() == Player.STARTED) {
            try {
                player.stop();
            } catch (MediaException e) {
            }
        }
        if (player.getState() != Player.CLOSED) {
            player.deallocate();
            player.close();
        }
        player = null;
    }
    public void playerUpdate (Player player, String event, Object eventData) {
    }
    
    static byte[] readResource(String resourcePath, MIDlet m) {
        // Loads the resource relative to the MIDlet's class and copies it one byte at a time; a
        // read error closes the buffer and returns null.
        InputStream in = m.getClass().getResourceAsStream(resourcePath);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int ch;
        try {
            while ((ch = in.read()) != -1) {
                bos.write(ch);
            }
        } catch (IOException ie) {
            ie.printStackTrace();
            try {
                bos.close();
                bos = null;
            } catch (IOException ie2) {
                ie2.printStackTrace();
            }
            return null;
        }
        try {
            in.close();
            in = null;
        } catch (IOException ie) {
            ie.printStackTrace();
        }
        
        byte[] data = bos.toByteArray();
        try {
            bos.close();
            bos = null;
        } catch (IOException ie) {
            ie.printStackTrace();
        }
        
        return data;
    }
}
