/*
 * Drives the plug-in's commands from the console and from player chat: startup defaults, the roll
 * on first join, persistence over a restart, rerolling, viewing and setting abilities, the mace
 * cap and tab completion. alice is made op and bob is not, so the cases compare an admin, an
 * ordinary player and the console, which has to name a player.
 */
package com.example.defects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CommandsTest extends ServerTest {
    @Test
    void enablesWithDefaultConfigAndAnswersTheAlias() throws Exception {
        assertTrue(printed("[Defects] Defects enabled."));
        assertTrue(config().contains("max-damage: -1.0") && config().contains("duration-seconds: 8") && config().contains("allowed-items: []"));

        run("join alice", "chat alice /defects");
        String rolled = server.getOutput().get(2).replace("[alice] You rolled ", "").replace(".", "");
        assertEquals("[alice] alice's ability: " + rolled, lastLine());
        assertTrue(config().contains(player("alice").getUniqueId() + ": " + rolled.toLowerCase()));
    }

    @Test
    void defectsAndMaceCapSurviveARestart() throws Exception {
        run("join alice", "join bob", "defect set invisibility alice", "macecap 7.5");
        for (int hit = 0; hit < 18; hit++) {
            run("hit alice bob 0.1");
        }
        assertFalse(player("bob").canSee(player("alice")));

        // Stopping disables the plug-in, which shows the hidden alice again; start() builds a new
        // server on the same folder, so only the files carry over and printed() sees only the new
        // server's lines.
        server.stop();
        assertTrue(printed("bob can see alice again"));
        start();
        run("join alice", "defect alice", "macecap", "join carol");
        // alice's saved ability is loaded rather than rolled again, while carol, new to the
        // folder, rolls.
        assertFalse(printed("[alice] You rolled"));
        assertTrue(printed("[CONSOLE] alice's ability: Invisibility"));
        assertTrue(printed("[CONSOLE] Mace damage cap is 7.5 hearts."));
        assertTrue(printed("[carol] You rolled "));
    }

    @Test
    void rerollGivesAnotherDefectAndRefusesWhatTheCodeChecks() {
        run("join alice", "join bob", "op alice");
        for (int roll = 0; roll < 30; roll++) {
            // before is the last word of the newest line, the ability just held; each of the 30
            // rerolls must give a different one.
            String before = server.getOutput().get(server.getOutput().size() - 1).replaceAll(".* ", "");
            run("chat bob /reroll");
            assertTrue(lastLine().startsWith("[bob] Your defect is now "));
            assertNotEquals(before, lastLine().replaceAll(".* ", ""));
        }
        run("chat bob /reroll alice");
        assertEquals("[bob] You can only reroll yourself.", lastLine());
        run("reroll");
        assertEquals("[CONSOLE] Use /reroll <player> from console.", lastLine());
        run("chat alice /reroll carol");
        assertEquals("[alice] That player is not online.", lastLine());
        run("chat alice /reroll bob");
        assertTrue(lastLine().startsWith("[alice] Set bob's defect to "));
    }

    @Test
    void defectShowsOwnOrNamedAbility() {
        run("join alice", "join bob", "op alice", "defect set wind alice", "defect set fire bob");
        run("chat bob /defect");
        assertEquals("[bob] bob's ability: Fire", lastLine());
        // Without op, naming another player is refused, but the ability form with a name is
        // allowed.
        run("chat bob /defect alice");
        assertEquals("[bob] You can only check your own defect.", lastLine());
        run("chat bob /defect ability alice");
        assertEquals("[bob] alice's ability: Wind", lastLine());
        run("chat alice /defect bob");
        assertEquals("[alice] bob's ability: Fire", lastLine());
        run("defect ability");
        assertEquals("[CONSOLE] Use /defect ability <player> from console.", lastLine());
        run("defect");
        assertEquals("[CONSOLE] Use /defect <player> from console.", lastLine());
    }

    @Test
    void setStoresTheAbilityForAdminsOnly() throws Exception {
        run("join alice", "join bob", "op alice", "chat alice /defect set ice");
        assertEquals("[alice] Your ability is now Ice.", lastLine());
        run("chat alice /defects ability set water bob");
        assertEquals("[alice] Set bob's ability to Water.", lastLine());
        assertTrue(config().contains(player("bob").getUniqueId() + ": water"));
        run("chat alice /defect set nosuch");
        assertTrue(lastLine().startsWith("[alice] Unknown ability. Choices: fire, lightning, life,"));
        run("chat bob /defect set fire");
        assertEquals("[bob] You do not have permission to set abilities.", lastLine());
        run("defect set fire");
        assertEquals("[CONSOLE] Use /defects set <ability> <player> from console.", lastLine());
    }

    @Test
    void maceCapIsStoredInHalfHearts() throws Exception {
        run("join bob", "macecap 7.5");
        // 7.5 hearts is saved as 15.0 half-hearts; off saves -1.0, the startup default.
        assertTrue(config().contains("max-damage: 15.0"));
        run("macecap");
        assertTrue(printed("[CONSOLE] Mace damage cap is 7.5 hearts."));
        run("macecap abc");
        assertEquals("[CONSOLE] Use a number, or /macecap off.", lastLine());
        run("macecap 0");
        assertEquals("[CONSOLE] Mace cap must be higher than 0, or use /macecap off.", lastLine());
        run("chat bob /macecap 5");
        assertEquals("[bob] You do not have permission to change the mace cap.", lastLine());
        run("macecap off");
        assertTrue(config().contains("max-damage: -1.0"));
    }

    @Test
    void tabCompletesWhatTheSenderMayUse() {
        run("join alice", "join bob", "op alice", "tab alice /reroll ", "tab bob /reroll ");
        // The line before last answers op alice with both names; bob is offered none.
        assertEquals("tab: alice, bob", server.getOutput().get(server.getOutput().size() - 2));
        assertEquals("tab: ", lastLine());
        run("tab alice /defects ");
        // Player names follow the subcommands only for an op.
        assertEquals("tab: ability, kit, set, alice, bob", lastLine());
        run("tab bob /defect ");
        assertEquals("tab: ability, kit, set", lastLine());
        // Ability names are filtered by the typed prefix.
        run("tab bob /defect ability set w");
        assertEquals("tab: water, wealth, wind", lastLine());
        run("tab bob /defect kit ");
        assertEquals("tab: create, edit, claim, list, kits, delete", lastLine());
        run("tab alice /macecap 1");
        assertEquals("tab: 10, 12, 16", lastLine());
    }
}
