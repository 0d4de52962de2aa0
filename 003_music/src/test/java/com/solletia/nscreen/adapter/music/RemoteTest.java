package com.solletia.nscreen.adapter.music;

import com.solletia.nscreen.tvbox.ShadowLegacyBindContextImpl;
import static com.solletia.nscreen.adapter.music.MusicHost.play;
import static com.solletia.nscreen.adapter.music.MusicHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.view.View;

import com.solletia.nscreen.adapter.music.service.PlayerService;
import com.solletia.nscreen.core.Peer;
import com.solletia.nscreen.core.PeerMessage;
import com.solletia.nscreen.core.PeerMessage.Builder;
import com.solletia.nscreen.core.PeerMessage.Header;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The phone's remote, as datagrams built with PeerMessage the way the phone builds them. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowLegacyBindContextImpl.class)
public class RemoteTest {
    private MusicHost host;
    private DatagramSocket phone;

    @Before
    public void setUp() throws Exception {
        host = new MusicHost();
        phone = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        phone.setSoTimeout(5000);
    }

    @After
    public void tearDown() {
        phone.close();
        host.close();
    }

    private void send(byte[] message) throws Exception {
        phone.send(new DatagramPacket(message, message.length, InetAddress.getByName(MusicHost.TV),
                Peer.SERVER_UDP_PORT));
    }

    private byte[] answer() throws Exception {
        DatagramPacket p = new DatagramPacket(new byte[4096], 4096);
        phone.receive(p);
        return Arrays.copyOf(p.getData(), p.getLength());
    }

    @Test
    public void phoneStartsThePlayerThenSeeksSetsVolumePollsAndExits() throws Exception {
        Intent intent = play(host.song("/m/remote.mp3", 60000), "", "", "remote.mp3", "0", "R", "A", "B");
        send(Builder.build(new Header(36867), intent));
        assertEquals(0, PeerMessage.Resolver.getResultCode(answer()));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MusicConstants.REMOTE_PLAY_ACTION, started.getAction());
        Main main = Robolectric.buildActivity(Main.class, started).setup().get();
        PlayerService service = host.service.get();
        waitFor(() -> service.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        send(Builder.buildDefault(new Header(61455)));
        assertEquals("60000;" + service.getCurrentTimes() + ";true;;music;true#false",
                PeerMessage.Resolver.getResultString(answer()));

        send(Builder.buildResponse(new Header(61449), 30000));
        waitFor(() -> service.getCurrentTimes() == 30000);

        AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
        send(Builder.buildCommand_volume(new Header(61463), 6));
        waitFor(() -> audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 6);
        assertFalse(audio.isStreamMute(AudioManager.STREAM_MUSIC));
        assertEquals(View.VISIBLE, main.findViewById(R.id.volume_layout).getVisibility());

        send(Builder.buildCommand_exit(new Header(61452), 0, "com.solletia.nscreen.adapter.media"));
        send(Builder.buildDefault(new Header(61455)));
        answer();
        assertFalse(main.isFinishing());
        send(Builder.buildCommand_exit(new Header(61452), 0, main.getPackageName()));
        waitFor(() -> main.isFinishing());
    }
}
