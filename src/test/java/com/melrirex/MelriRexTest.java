/*
 * Drives the step shop plug-in end to end through the stub Server: each test loads it from
 * plugin.yml, joins Alex and Sam, dispatches /stepshop commands, moves players onto chosen blocks,
 * clicks shop slots and advances ticks by hand. It checks what players and the console were told,
 * the action bars, boss bar titles and open shop inventories. Passing console::add as the sender
 * collects console replies in a list, while each player's messages pile up in its own log.
 */
package com.melrirex;

import static org.bukkit.Material.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.IntStream;

import org.bukkit.Server;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class MelriRexTest {
    /**
     * JUnit makes a new instance per test method, so each test gets a fresh Server.
     */
    private final Server server = new Server();
    private final List<String> console = new ArrayList<>();
    private Player alex, sam;

    @BeforeEach
    void startServer() throws Exception {
        // Reads plugin.yml, registers the commands it lists and calls onEnable, so commands work
        // right after.
        server.load(getClass().getClassLoader());
        alex = server.join("Alex");
        sam = server.join("Sam");
    }

    @Test
    void enablesFromPluginYmlAndAnswersUsage() {
        server.dispatch(console::add, "stepshop");
        server.dispatch(console::add, "stepshop dance");
        assertEquals(List.of("§7Usage: /stepshop <start|stop|reset|shop|threshold>", "§7Usage: /stepshop <start|stop|reset|shop|threshold>"), console);
    }

    @Test
    void startShowsHudAndStopTakesItAway() {
        server.dispatch(console::add, "stepshop start");
        server.tick();
        for (Player p : List.of(alex, sam)) {
            assertTrue(p.log.containsAll(List.of("💰 STEP SHOP CHALLENGE STARTED! Walk to earn money and buy 1 upgrade every 60s!", "Goal: $1,000,000")));
            assertTrue(p.actionBar.startsWith("$0 "));
            // Each player sits on exactly one boss bar, which already reads 59s of the 60-second
            // cycle after one tick.
            assertEquals(List.of("§6Next Shop: §e59s"), server.bossBars.stream().filter(b -> b.players.contains(p)).map(b -> b.title).toList());
        }
        server.dispatch(alex, "stepshop shop");
        server.dispatch(console::add, "stepshop stop");
        assertTrue(alex.log.contains("Step Shop Challenge stopped."));
        assertNull(alex.view);
        assertTrue(server.bossBars.stream().allMatch(b -> b.players.isEmpty()));
        assertEquals("", alex.actionBar);
    }

    @Test
    void resetClearsBalances() {
        server.dispatch(console::add, "stepshop start");
        // Below y 64 the stub world is all grass, so the block under a player standing at y 64 is
        // set by hand.
        server.world.getBlockAt(5, 63, 0).setType(DIAMOND_ORE);
        alex.move(5, 64, 0, false, false, true);
        server.dispatch(console::add, "stepshop reset");
        IntStream.range(0, 5).forEach(i -> server.tick());
        assertEquals(List.of("§aReset."), console);
        assertTrue(alex.actionBar.startsWith("$0 "));
    }

    @Test
    void thresholdShowsSetsAndRefuses() {
        // An empty argument is trimmed away by dispatch and shows the value; the rest set 500,
        // show it, refuse 0 and refuse text.
        for (String args : List.of("", "500", "", "0", "lots")) server.dispatch(console::add, "stepshop threshold " + args);
        assertEquals(List.of("§eCurrent threshold: §a$1,000,000", "§aThreshold set to $500", "§eCurrent threshold: §a$500",
                "§cThreshold must be greater than 0.", "§cInvalid number: lots"), console);
    }

    @Test
    void stepsEarnByBlockOncePerBlockOnTheGroundWhileRunning() {
        server.dispatch(console::add, "stepshop start");
        server.world.getBlockAt(5, 63, 0).setType(DIAMOND_ORE);
        server.world.getBlockAt(6, 63, 0).setType(WATER);
        server.world.getBlockAt(7, 63, 0).setType(LAVA);
        alex.move(5, 64, 0, false, false, true);
        IntStream.range(0, 5).forEach(i -> server.tick());
        // One diamond ore step pays $5,000; at 5,000 of 1,000,000 the ten-cell bar stays empty.
        assertEquals("$5,000 ░░░░░░░░░░  (Diamond Ore) +$5,000", alex.actionBar);
        // 5.5 and 0.5 floor to the same block 5,64,0, which must not pay again; the water, lava
        // and off-ground moves must end at $22,000.
        alex.move(5.5, 64, 0.5, false, false, true);
        alex.move(6, 64, 0, false, false, true);
        alex.move(7, 64, 0, false, false, true);
        alex.move(8, 64, 0, false, false, false);
        IntStream.range(0, 5).forEach(i -> server.tick());
        assertTrue(alex.actionBar.startsWith("$22,000 "));
        // After stop, neither a diamond step nor a threshold long passed may announce a win.
        server.dispatch(console::add, "stepshop stop");
        server.dispatch(console::add, "stepshop threshold 1000");
        alex.move(5, 64, 0, false, false, true);
        assertTrue(sam.log.stream().noneMatch(m -> m.contains("REACHED")));
    }

    @Test
    void shopOpensWithOffersAndSellsEveryUpgrade() {
        server.dispatch(alex, "stepshop shop");
        assertEquals("Challenge isn't running.", alex.log.get(0));
        server.dispatch(console::add, "stepshop start");
        server.dispatch(console::add, "stepshop shop");
        assertEquals(List.of("§cOnly a player can open the shop."), console);
        // The shop must still be shut at tick 1190 and open itself by tick 1200, sixty seconds at
        // 20 ticks a second.
        IntStream.range(0, 1190).forEach(i -> server.tick());
        assertNull(alex.view);
        IntStream.range(0, 10).forEach(i -> server.tick());
        ItemStack[] items = alex.view.getTopInventory().items;
        // Slots 1, 4 and 7, where slot % 3 is 1, hold offers with a Cost: $ lore line; the others
        // are gray panes.
        for (int slot = 0; slot < 9; slot++) {
            boolean offer = slot % 3 == 1;
            assertEquals(offer, items[slot].type != GRAY_STAINED_GLASS_PANE);
            assertEquals(offer, items[slot].getItemMeta().lore.stream().anyMatch(l -> Server.text(l).startsWith("Cost: $")));
        }
        server.dispatch(console::add, "stepshop threshold 10000000");
        server.world.getBlockAt(5, 63, 0).setType(BEDROCK);
        alex.move(5, 64, 0, false, false, true);
        // Each round buys slot 1's offer, then waits a full 1200-tick cycle; 35 rounds must buy 35
        // upgrades and leave only panes.
        for (int i = 0; i < 35; i++) {
            alex.click(1);
            IntStream.range(0, 1200).forEach(t -> server.tick());
        }
        assertEquals(35, alex.log.stream().filter(m -> m.startsWith("Purchased ")).count());
        assertTrue(List.of(alex.view.getTopInventory().items).stream().allMatch(item -> item.type == GRAY_STAINED_GLASS_PANE));
        long interest = alex.log.stream().filter(m -> m.startsWith("Interest: ")).count();
        // Reopening by command twice in one cycle adds one Interest line, then is refused.
        for (int i = 0; i < 2; i++) {
            alex.closeInventory();
            server.dispatch(alex, "stepshop shop");
        }
        assertEquals(interest + 1, alex.log.stream().filter(m -> m.startsWith("Interest: ")).count());
        assertEquals("You already opened the shop this cycle.", alex.log.get(alex.log.size() - 1));
    }

    @Test
    void buyingNeedsTheMoneyTakesTheCostAndClosesTheShop() {
        server.dispatch(console::add, "stepshop start");
        IntStream.range(0, 600).forEach(i -> server.tick());
        server.dispatch(alex, "stepshop shop");
        alex.click(1);
        assertTrue(alex.log.get(alex.log.size() - 2).startsWith("Not enough money! Need $"));
        int told = alex.log.size();
        alex.click(0);
        assertEquals(told, alex.log.size());
        assertNotNull(alex.view);
        server.dispatch(console::add, "stepshop threshold 10000000");
        server.world.getBlockAt(5, 63, 0).setType(BEDROCK);
        alex.move(5, 64, 0, false, false, true);
        // Dropping every non-digit turns, for example, Cost: $12,345 into 12345.
        String cost = Server.text(alex.view.getTopInventory().items[4].getItemMeta().lore.get(1)).replaceAll("\\D", "");
        alex.click(4);
        IntStream.range(0, 5).forEach(i -> server.tick());
        assertTrue(alex.log.stream().anyMatch(m -> m.startsWith("Purchased ")));
        assertNull(alex.view);
        // The balance must be 500,000 after the bedrock step: the action bar's first word, digits
        // only, equals that minus the cost.
        assertEquals(500_000 - Long.parseLong(cost), Long.parseLong(alex.actionBar.split(" ")[0].replaceAll("\\D", "")));
        BossBar bar = server.bossBars.stream().filter(b -> b.players.contains(alex)).findFirst().orElseThrow();
        // About 605 ticks in, the bar is back at 59s, so buying restarted the countdown.
        assertEquals("§6Next Shop: §e59s", bar.title);
    }

    @Test
    void reachingTheThresholdWinsAndStops() {
        server.dispatch(console::add, "stepshop start");
        server.dispatch(console::add, "stepshop threshold 1000");
        server.world.getBlockAt(5, 63, 0).setType(DIAMOND_ORE);
        alex.move(5, 64, 0, false, false, true);
        // A $5,000 step over a 1,000 threshold wins without a tick; Sam too hears the win, sees
        // the title and the stop.
        assertTrue(sam.log.containsAll(List.of("★ Alex REACHED $1,000! ★", "title: $1,000! / Alex WON!", "Step Shop Challenge stopped.")));
        server.dispatch(alex, "stepshop shop");
        assertEquals("Challenge isn't running.", alex.log.get(alex.log.size() - 1));
    }
}
