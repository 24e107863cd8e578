/*
 * Runs the whole client to test two things. The first is the payment guard, which holds a /pay at
 * or above payGuardAmount until a confirm screen answers. The second is the auction started from
 * the mod's menu: bids taken from chat, the timed end, and the auction cape on the local player's
 * skin, which is redrawn when the auction ends and removed when it is cancelled.
 */
package com.tornevan.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.tornevan.Game;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PayGuardAuctionTest {
    @TempDir Path dir;

    private void start(String settings) throws Exception {
        Game.start(dir, settings);
    }

    @Test
    void largePayAsksFirstConfirmSendsItOnceAndCancelDropsIt() throws Exception {
        start("payGuard=true\npayGuardAmount=1m\n");
        String out = Game.run("join", "say /pay Bob 5m", "tick", "screen");
        // The 5m payment is withheld, and PaymentConfirmScreen is open after the next tick. Enter
        // then confirms it.
        assertTrue(out.contains("not sent: /pay Bob 5m") && out.contains("screen: PaymentConfirmScreen"), out);
        Game.run("keycode enter");
        // Escape on the confirm screen drops the 2m payment. "/pay Bob lots" has no readable
        // amount and goes straight through, so the server gets the confirmed 5m once and "lots"
        // once.
        out = Game.run("say /pay Alex 2m", "tick", "keycode escape", "say /pay Bob lots", "sent");
        assertTrue(out.contains("server got: [/pay Bob 5m, /pay Bob lots]"), out);
    }

    @Test
    void theLimitItselfIsHeldAndOneBelowPasses() throws Exception {
        start("payGuard=true\npayGuardAmount=1m\n");
        // 999,999 passes while $1m, exactly the limit, is held, so amounts equal to the limit are
        // guarded too.
        String out = Game.run("join", "say /pay Bob 999,999", "say /pay Bob $1m", "sent");
        assertTrue(out.contains("server got: [/pay Bob 999,999]"), out);

        // After a restart with payGuard=false, even 5m is sent without asking.
        start("payGuard=false\npayGuardAmount=1m\n");
        out = Game.run("join", "say /pay Bob 5m", "sent");
        assertTrue(out.contains("server got: [/pay Bob 5m]"), out);
    }

    @Test
    void auctionFromTheMenuTakesBidsFromChatEndsAndTheCapeShowsTheWinner() throws Exception {
        // A two-second auction with a 1k minimum bid. licensed() is called before the menu is
        // opened.
        start("auctionCape=true\nformMinBid=1k\nformTimer=2\n");
        Game.licensed();
        Game.run("join", "key press key.tornevan.open");
        Game.click("Start auction");
        // Escape closes the menu. Of the chat lines, Bob's 500 is lower than Steve's 5,000 and
        // Carl's "lots" has no amount, so Alex's 6.5k ends on top.
        Game.run("keycode escape",
                "chat Steve paid you $5,000",
                "chat You received $500 from Bob",
                "chat You received $6.5k from Alex",
                "chat Carl paid you lots");
        Object auction = Game.call("com.tornevan.auction.Auctions", "getActiveAuction");
        assertEquals("Alex", auction.getClass().getMethod("topBidder").invoke(auction));
        assertEquals(6_500L, auction.getClass().getMethod("topBid").invoke(auction));
        // The local player's skin (AbstractClientPlayerMixin -> CapeManager.getActiveTexture) wears the live cape.
        assertTrue(Game.run("skins").contains("cape=tornevan:auction_cape"));
        // Saves the cape's current image as running.png in the game folder, to compare with the
        // image after the end.
        Game.run("texture tornevan:auction_cape running.png");

        // Once the two seconds have passed, the auction is over. Steve's later 9k changes neither
        // the winner nor the cape.
        Thread.sleep(2_100L);
        Game.run("chat Steve paid you $9k");
        assertEquals(true, auction.getClass().getMethod("ended").invoke(auction));
        assertEquals("Alex", auction.getClass().getMethod("topBidder").invoke(auction));
        assertTrue(Game.run("skins").contains("cape=tornevan:auction_cape"));
        String out = Game.run("texture tornevan:auction_cape cape.png");
        // uploads=2 means the 512x256 cape was uploaded a second time after the end. A mismatch of
        // 0 or more means the two saved images differ.
        assertTrue(out.contains("512x256 uploads=2"), out);
        // After the end the face is redrawn: the winner and "SOLD" in place of the countdown.
        assertTrue(Files.mismatch(dir.resolve("running.png"), dir.resolve("cape.png")) >= 0);

        Game.run("key press key.tornevan.open");
        Game.click("Cancel auction");
        // Cancelling from the menu takes the cape off the skin.
        assertTrue(Game.run("skins").contains("cape=none"));
    }
}
