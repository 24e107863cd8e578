/*
 * Tests Auctions directly, without a running game: which amount forms parseAmount accepts and
 * rejects, bids read from chat lines, and the auction timer. The minimum bid and timer are set in
 * ClientSettings fields before each Auctions.start.
 */
package com.tornevan.auction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tornevan.hud.ClientSettings;

import org.junit.jupiter.api.Test;

class AuctionsTest {

    @Test
    void parseAmountReadsEveryForm() {
        assertEquals(5_000L, Auctions.parseAmount("5,000"));
        assertEquals(1_500L, Auctions.parseAmount("$1,500"));
        // Cents are dropped, not rounded, so 1.50 gives 1 and 2,500.75 gives 2500. A $ sign,
        // commas and surrounding spaces are ignored.
        assertEquals(1L, Auctions.parseAmount("$1.50"));
        assertEquals(2_500L, Auctions.parseAmount(" $ 2,500.75 "));
        // The suffixes k, m, b and t, in either case, scale the decimal before it. For example,
        // 1.5k is 1,500 and 1.25T is 1,250,000,000,000.
        assertEquals(1_500L, Auctions.parseAmount("1.5k"));
        assertEquals(1_500L, Auctions.parseAmount("1.5K"));
        assertEquals(2_000_000L, Auctions.parseAmount("2m"));
        assertEquals(2_500_000L, Auctions.parseAmount("$2.5M"));
        assertEquals(3_000_000_000L, Auctions.parseAmount("3b"));
        assertEquals(3_000_000_000L, Auctions.parseAmount("3B"));
        assertEquals(1_000_000_000_000L, Auctions.parseAmount("1t"));
        assertEquals(1_250_000_000_000L, Auctions.parseAmount("1.25T"));
    }

    @Test
    void parseAmountGivesZeroForGarbage() {
        // Every rejected form reads as 0: null, an empty string, a lone sign or suffix, letters, a
        // negative, two dots, a leading dot and a doubled suffix.
        for (String s : new String[] {null, "", "$", "abc", "5x", "k", "-5", "1.2.3", ".5k", "5kk"}) {
            assertEquals(0L, Auctions.parseAmount(s), String.valueOf(s));
        }
    }

    @Test
    void higherBidFromChatRaisesTheAuction() {
        ClientSettings.formMinBid = "1k";
        ClientSettings.formTimer = "60";
        Auctions.Auction a = Auctions.start();

        // The § colour codes do not stop the match, and the bidder is read as Steve.
        Auctions.onChatLine("\u00A7aSteve \u00A7fpaid you $5,000.");
        assertEquals(5_000L, a.topBid());
        assertEquals("Steve", a.topBidder());

        // Both payments, 4k and 500, are below the 5,000 already on top, so Steve keeps the lead.
        Auctions.onChatLine("Alex paid you $4k");
        Auctions.onChatLine("You received $500 from Bob");
        assertEquals("Steve", a.topBidder());

        // The "You received ... from" wording counts as a bid just like "paid you" does, and 6.5k
        // beats 5,000.
        Auctions.onChatLine("You received $6.5k from Alex");
        assertEquals(6_500L, a.topBid());
        assertEquals("Alex", a.topBidder());
    }

    @Test
    void auctionEndsOnTimeAndStaysShown() throws InterruptedException {
        ClientSettings.formMinBid = "";
        // With a one-second timer, secondsLeft reads 1 right after start.
        ClientSettings.formTimer = "1";
        Auctions.Auction a = Auctions.start();
        assertFalse(a.ended());
        assertEquals(1L, a.secondsLeft());

        // After 1.1 s the auction has ended and secondsLeft stops at 0. A later payment is not
        // taken as a bid, and the ended auction stays the active one.
        Thread.sleep(1_100L);
        assertTrue(a.ended());
        assertEquals(0L, a.secondsLeft());
        Auctions.onChatLine("Steve paid you $5,000");
        assertFalse(a.hasBid());
        assertSame(a, Auctions.getActiveAuction());
    }
}
