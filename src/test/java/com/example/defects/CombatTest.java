/*
 * Plays the combat defects through console actions: a defect is set on a player, that player lands
 * enough hits to fire it, and the test reads the printed damage lines, health, effects, velocity
 * or visibility that follow. Counting hits deal 0.1 damage each, so the expected health figures
 * stay easy to trace. Timed effects are driven by server.tick for the scheduler and by
 * Thread.sleep where a test waits out a duration in real time.
 */
package com.example.defects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// alice attacks bob, who stands 2.5 blocks away on +x.
class CombatTest extends ServerTest {
    @BeforeEach
    void players() {
        run("join alice", "join bob", "move bob 3 64 0.5");
    }

    /**
     * Each hit costs the victim 0.1 health, so 9 hits leave bob at 19.10.
     */
    private void hits(String attacker, String victim, int count) {
        for (int hit = 0; hit < count; hit++) {
            run("hit " + attacker + " " + victim + " 0.1");
        }
    }

    @Test
    void hitsCountForTheAttackerUntilTheDefectFires() {
        run("defect set lightning alice", "give alice bow");
        hits("alice", "bob", 9);
        // A self-hit and a hit taken by alice both leave her count at 9.
        run("hit alice alice", "hit bob alice");
        assertFalse(printed("Lightning defect struck"));
        // The arrow is alice's 10th hit: the strike lands at bob's position and the arrow's 2
        // damage arrives as 4, so 19.10 - 4 = 15.10.
        run("shoot alice bob 2");
        assertEquals("bob took 4.00 PROJECTILE damage, health 15.10", lastLine());
        assertTrue(printed("lightning at 3.00 64.00 0.50") && printed("sound ENTITY_LIGHTNING_BOLT_THUNDER"));
        hits("alice", "bob", 10);
        assertEquals(2, count("Lightning defect struck bob"));
    }

    @Test
    void raisedShieldFacingTheAttackerStopsTheCount() {
        // Yaw 90 faces -x, toward alice at x 0.5, so the raised shield covers her hits; turned to
        // -90, bob faces away and the count runs again.
        run("defect set lightning alice", "wear bob shield", "block bob", "move bob 3 64 0.5 90");
        hits("alice", "bob", 10);
        assertFalse(printed("Lightning defect struck"));
        run("move bob 3 64 0.5 -90");
        hits("alice", "bob", 10);
        assertTrue(printed("Lightning defect struck"));
    }

    @Test
    void dragonEggHalvesTheHitsRoundedUp() {
        run("defect set fire alice", "give alice dragon_egg");
        // With the egg, 7 hits stay short of the halved count and the 8th reaches it.
        hits("alice", "bob", 7);
        assertFalse(printed("Fire defect burned"));
        hits("alice", "bob", 1);
        assertTrue(printed("Fire defect burned bob"));
    }

    @Test
    void fireBurnsForTheConfiguredSecondsAndKeepsArmour() throws Exception {
        plugin.getConfig().set("defects.fire.duration-seconds", 1);
        plugin.getConfig().set("defects.fire.damage-per-second", 3.0D);
        run("defect set fire alice", "wear bob iron_helmet");
        hits("alice", "bob", 15);
        Player bob = player("bob");
        assertEquals(20, bob.getFireTicks());
        server.tick(19);
        assertEquals(60, bob.getFireTicks());
        // While the defect burns, plain FIRE_TICK damage is cancelled and the defect's own 3 per
        // second lands as ENTITY_ATTACK on the 20th tick: 15 hits left 18.50, minus 3 is 15.50.
        run("hurt bob fire_tick");
        assertEquals("bob was not hurt: FIRE_TICK cancelled", lastLine());
        server.tick(1);
        assertEquals("bob took 3.00 ENTITY_ATTACK damage, health 15.50", lastLine());
        server.tick(1);
        assertEquals("IRON_HELMET x1 damage 15", bob.getInventory().getArmorContents()[3].toString());

        // Once the second has passed in real time, plain FIRE_TICK damage of 1 gets through: 15.50
        // - 1 = 14.50.
        Thread.sleep(1_050L);
        server.tick(1);
        run("hurt bob fire_tick");
        assertEquals("bob took 1.00 FIRE_TICK damage, health 14.50", lastLine());
        assertEquals(59, bob.getFireTicks());
    }

    @Test
    void waterDrownsForTheConfiguredSecondsAndKeepsArmour() throws Exception {
        plugin.getConfig().set("defects.water.duration-seconds", 1);
        plugin.getConfig().set("defects.water.damage-per-second", 2.0D);
        run("defect set water alice", "wear bob diamond_chestplate");
        hits("alice", "bob", 15);
        server.tick(19);
        // Drowning works the same way: DROWNING is cancelled, then 2 lands as ENTITY_ATTACK, 18.50
        // - 2 = 16.50.
        run("hurt bob drowning");
        assertEquals("bob was not hurt: DROWNING cancelled", lastLine());
        server.tick(2);
        assertTrue(printed("bob took 2.00 ENTITY_ATTACK damage, health 16.50") && printed("particle BUBBLE x18"));
        run("status bob");
        assertTrue(printed("air 0,") && printed("DIAMOND_CHESTPLATE x1 damage 15,"));

        Thread.sleep(1_050L);
        run("hurt bob drowning");
        assertEquals("bob took 1.00 DROWNING damage, health 15.50", lastLine());
    }

    @Test
    void lifeHealsTheAttackerByTheDamageItDeals() {
        run("defect set life alice");
        hits("alice", "bob", 20);
        server.tick(1);
        // Falling leaves alice at 10 health; her 2-damage hit heals her by 2, to 12.
        run("hurt alice fall 10", "hit alice bob 2");
        server.tick(1);
        assertEquals(12.0D, player("alice").getHealth(), 1e-9);
    }

    @Test
    void iceHoldsTheVictimInPlaceButLetsItLookAround() {
        run("defect set ice alice");
        hits("alice", "bob", 20);
        // bob stays at 3 64 0.5 but takes yaw 90; a cancelled move would keep yaw 0 in
        // Server.move, so the plug-in rewrites the destination instead.
        run("move bob 10 64 10 90");
        assertEquals("bob is at 3.00 64.00 0.50 yaw 90", lastLine());
        run("status bob");
        assertTrue(printed("effects [SLOWNESS 9 for 40 ticks]"));
    }

    @Test
    void speedGivesSpeedAndHaste() {
        run("defect set speed alice");
        hits("alice", "bob", 15);
        run("status alice");
        assertTrue(printed("effects [SPEED 1 for 100 ticks, HASTE 6 for 100 ticks]"));
    }

    @Test
    void invisibilityHidesTheAttackerForFiveSeconds() throws Exception {
        run("join carol", "defect set invisibility alice");
        hits("alice", "bob", 18);
        // The bystander carol loses sight of alice too, not only the victim.
        assertFalse(player("bob").canSee(player("alice")) || player("carol").canSee(player("alice")));
        Thread.sleep(3_000L);
        server.tick(1);
        assertFalse(player("carol").canSee(player("alice")));
        Thread.sleep(2_100L);
        server.tick(1);
        assertTrue(player("bob").canSee(player("alice")) && player("carol").canSee(player("alice")));
    }

    @Test
    void psychicDisablesTheHeldItem() {
        run("defect set psychic alice", "give bob bow", "give bob golden_apple");
        hits("alice", "bob", 15);
        // Hitting, using, placing, eating and shooting with the bow are each refused, so alice
        // keeps 20 health and the bow carries 140 ticks, 7 seconds, of cooldown.
        run("hit bob alice", "use bob", "place bob", "eat bob", "shoot bob alice", "status bob");
        assertEquals(5, count("[bob] action bar: That item is disabled"));
        assertEquals(20.0D, player("alice").getHealth());
        assertTrue(printed("cooldowns {BOW=140}"));
        // Only the item held when the defect fired is disabled, so the apple in slot 1 can be
        // eaten.
        run("hold bob 1", "eat bob");
        assertEquals("bob did eat with GOLDEN_APPLE", lastLine());
    }

    @Test
    void strengthMultipliesNonCriticalHits() {
        run("defect set strength alice");
        hits("alice", "bob", 15);
        // A plain 2 becomes 3, 18.50 - 3 = 15.50, while a critical 2 stays 2, 15.50 - 2 = 13.50.
        run("hit alice bob 2");
        assertEquals("bob took 3.00 ENTITY_ATTACK damage, health 15.50", lastLine());
        assertTrue(printed("particle CRIT x18"));
        run("hit alice bob 2 crit");
        assertEquals("bob took 2.00 ENTITY_ATTACK damage, health 13.50", lastLine());
    }

    @Test
    void enduranceReflectsOnceAndNotToCreativePlayers() {
        run("defect set endurance bob");
        hits("bob", "alice", 15);
        run("defect set endurance alice");
        hits("alice", "bob", 15);
        server.tick(1);
        double alice = player("alice").getHealth();
        double bob = player("bob").getHealth();
        // Both players have fired endurance: bob's 4 costs alice 4 and bob 3, and bob's own
        // endurance does not send the 3 back.
        run("hit bob alice 4");
        server.tick(2);
        assertEquals(alice - 4.0D, player("alice").getHealth(), 1e-9);
        assertEquals(bob - 3.0D, player("bob").getHealth(), 1e-9);

        run("gamemode bob creative", "hit bob alice 4");
        server.tick(2);
        assertEquals(bob - 3.0D, player("bob").getHealth(), 1e-9);
    }

    @Test
    void wealthStealsUpToTwoGoldenApples() {
        // 2304 dirt is 36 stacks of 64, filling alice's 36 main slots, so the 2 stolen apples drop
        // and bob keeps 5 - 2 = 3.
        run("defect set wealth alice", "give bob golden_apple 5", "give alice dirt 2304");
        hits("alice", "bob", 15);
        assertTrue(printed("Wealth defect stole 2 golden apples") && printed("dropped GOLDEN_APPLE x2"));
        assertEquals(3, player("bob").getInventory().getItem(0).getAmount());
    }

    @Test
    void windPullsTheVictimOnTheNextTick() {
        run("defect set wind alice");
        hits("alice", "bob", 10);
        // The pull is set on the next tick; -0.95 on x points from bob toward alice.
        assertEquals("0.00 0.00 0.00", player("bob").getVelocity().toString());
        server.tick(1);
        assertEquals("-0.95 0.18 0.00", player("bob").getVelocity().toString());
    }

    @Test
    void maceHitsAreCutToTheCap() {
        // A 3-heart cap is 6 damage, 20 - 6 = 14; slot 1 holds no mace, so the next 10 is not cut,
        // 14 - 10 = 4.
        run("macecap 3", "give alice mace", "hit alice bob 10");
        assertEquals("bob took 6.00 ENTITY_ATTACK damage, health 14.00", lastLine());
        run("hold alice 1", "hit alice bob 10");
        assertEquals("bob took 10.00 ENTITY_ATTACK damage, health 4.00", lastLine());
    }

    @Test
    void quittingDropsFreezeAndPsychicState() {
        run("defect set ice alice");
        hits("alice", "bob", 20);
        run("defect set psychic alice", "give bob bow");
        hits("alice", "bob", 15);
        // After rejoining, bob moves to 10 64 10 and uses the bow, so quitting ended both states.
        run("quit bob", "join bob", "move bob 10 64 10", "use bob");
        assertEquals("bob did use with BOW", lastLine());
        assertTrue(printed("bob is at 10.00 64.00 10.00"));
    }
}
