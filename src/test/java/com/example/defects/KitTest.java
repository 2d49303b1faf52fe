/*
 * Drives the kit commands as players would: creating kits from the inventory, editing them in a
 * chest editor that saves on close, claiming them, and keeping an allowed-items list that filters
 * what kits may hold. Clicks use raw slots, so with a 54-slot editor open, raw 54 is the player's
 * own slot 0, 55 is slot 1, and so on. The last case restarts the server to check that kits and
 * allowed items keep their names and damage.
 */
package com.example.defects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Material;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class KitTest extends ServerTest {
    @Test
    void createListAndDeleteKits() throws Exception {
        run("join bob", "join carl", "chat bob /defect kit", "chat bob /defect kit kits");
        assertTrue(printed("[bob] Use /defects kit create/edit/claim/delete <name>"));
        assertEquals("[bob] No kits have been made yet.", lastLine());
        run("give bob diamond_sword", "give bob golden_apple 10", "chat bob /defects kit create Bad!Name");
        assertEquals("[bob] Kit names can only use letters, numbers, _ and -.", lastLine());
        run("chat bob /defect kit create pvp", "chat bob /defect kit create pvp");
        assertEquals("[bob] That kit already exists. Use /defects kit edit pvp to change it.", lastLine());
        run("chat bob /defect kit kits");
        assertEquals("[bob] Kits: pvp", lastLine());

        run("chat carl /defect kit delete pvp");
        assertEquals("[carl] Only the kit owner or an admin can delete that kit.", lastLine());
        run("chat bob /defect kit delete pvp");
        assertEquals("[bob] Deleted kit pvp.", lastLine());
        // Kits are kept in config.yml, so deleting one removes its name from the file.
        assertFalse(config().contains("pvp"));
    }

    @Test
    void editorSavesOnCloseForOwnerOrKitAdmin() {
        run("join bob", "join carl", "join alice", "op alice", "give bob stone", "chat bob /defect kit create pvp");
        run("chat carl /defect kit edit pvp");
        assertEquals("[carl] Only the kit owner or an admin can edit that kit.", lastLine());
        // Stone sits in bob's slot 0 and the TNT in slot 1; raw 55 is that slot 1, and the TNT
        // fills the editor's first free slot, 1.
        run("give bob tnt 3", "chat bob /defect kit edit pvp");
        Inventory editor = player("bob").getOpenInventory().getTopInventory();
        assertEquals(54, editor.getSize());
        // The colour code stays in the title; only printed lines are stripped.
        assertEquals("\u00a72Kit Area: pvp", editor.getTitle());
        run("click bob 55", "close bob");
        assertEquals("[bob] Saved kit pvp.", lastLine());

        // The op alice may open bob's kit and finds the saved TNT.
        run("chat alice /defect kit edit pvp");
        assertEquals("TNT x3", player("alice").getOpenInventory().getTopInventory().getItem(1).toString());
    }

    @Test
    void claimGivesEveryStackAndDropsTheRest() {
        run("join bob", "give bob golden_apple 40", "give bob iron_sword", "chat bob /defect kit create pvp", "chat bob /defect kit claim none");
        assertEquals("[bob] That kit does not exist.", lastLine());
        // Creating the kit left bob's items in place, so 2176 dirt, 34 stacks of 64, fills the
        // rest of his 36 slots; claiming tops his 40 apples up to 64 and drops the other 16, and
        // the sword finds no room and drops.
        run("give bob dirt 2176", "chat bob /defect kit claim pvp");
        assertEquals("[bob] Claimed kit pvp with 2 item stacks.", lastLine());
        assertTrue(printed("dropped GOLDEN_APPLE x16 at"));
        assertTrue(printed("dropped IRON_SWORD x1 at"));
    }

    @Test
    void allowedListLimitsKitsAndAnEmptyListAllowsAll() {
        run("join alice", "join bob", "op alice", "chat bob /defect kit list");
        assertEquals("[bob] No kit list items have been added yet.", lastLine());
        run("chat bob /defect kit list add");
        assertEquals("[bob] You do not have permission to edit allowed kit items.", lastLine());
        // Raw 54 and 55 move alice's sword and apple into the allowed-items editor.
        run("give alice diamond_sword", "give alice golden_apple", "chat alice /defect kit list add", "click alice 54", "click alice 55", "close alice");
        assertEquals("[alice] Saved allowed kit items.", lastLine());

        // Only the golden apples are allowed, so the cobweb and TNT stacks are skipped.
        run("give bob cobweb 4", "give bob golden_apple 2", "give bob tnt", "chat bob /defect kit create pvp");
        assertEquals("[bob] Skipped 2 disallowed item stacks.", lastLine());
        // Raw 56 moves the TNT into the kit; on close it is skipped again and handed back to bob's
        // slot 2.
        run("chat bob /defect kit edit pvp", "click bob 56", "close bob");
        assertEquals("[bob] Skipped 1 disallowed item stacks.", lastLine());
        assertEquals("TNT x1", player("bob").getInventory().getItem(2).toString());
        run("chat bob /defect kit list clear", "chat bob /defect kit list remove golden_apple");
        assertEquals("[bob] You do not have permission to edit allowed kit items.", server.getOutput().get(server.getOutput().size() - 2));
        assertEquals("[bob] You do not have permission to edit allowed kit items.", lastLine());
        run("chat alice /defect kit list remove nosuchthing");
        assertEquals("[alice] Unknown item type: nosuchthing", lastLine());
        // With only the sword left allowed, all three of bob's stacks are skipped; clearing the
        // list then lets every item through.
        run("chat alice /defect kit list remove golden_apple", "chat bob /defect kit create apples");
        assertEquals("[bob] Skipped 3 disallowed item stacks.", lastLine());
        run("chat alice /defect kit list clear", "chat bob /defect kit create all");
        assertTrue(lastLine().startsWith("[bob] Created kit all"));
    }

    @Test
    void viewerShowsSortedItemsInsideABorderAndGivesCopies() {
        run("join alice", "op alice", "give alice golden_apple 3", "give alice stone", "give alice diamond_sword", "give alice iron_helmet");
        run("chat alice /defect kit list add", "click alice 54", "click alice 55", "click alice 56", "click alice 57", "close alice");
        run("chat alice /defect kit list");
        Inventory viewer = player("alice").getOpenInventory().getTopInventory();
        assertEquals(27, viewer.getSize());
        // The 27-slot viewer is framed with grey panes named with a single space, and the four
        // items sit in the middle row, slots 11 to 14, in the order listed.
        assertEquals(" ", viewer.getItem(0).getItemMeta().getDisplayName());
        assertEquals(Material.GRAY_STAINED_GLASS_PANE, viewer.getItem(17).getType());
        String[] sorted = {"DIAMOND_SWORD", "IRON_HELMET", "GOLDEN_APPLE", "STONE"};
        for (int index = 0; index < sorted.length; index++) {
            assertEquals(sorted[index], viewer.getItem(11 + index).getType().name());
        }

        // Clicking the apples gives alice a copy while the viewer keeps all 3; clicking the border
        // pane gives nothing.
        run("click alice 13", "click alice 0");
        assertEquals(3, viewer.getItem(13).getAmount());
        assertEquals(Material.GOLDEN_APPLE, player("alice").getInventory().getItem(0).getType());
        assertNull(player("alice").getInventory().getItem(1));
    }

    @Test
    void kitsAndAllowedItemsKeepNamesAndDamageOverARestart() throws Exception {
        run("join alice", "op alice");
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = sword.getItemMeta();
        meta.setDisplayName("Edge");
        ((Damageable) meta).setDamage(7);
        sword.setItemMeta(meta);
        player("alice").getInventory().setItem(0, sword);
        // The kit is made from the named, damaged sword, and raw 54 then adds that same sword to
        // the allowed list.
        run("chat alice /defect kit create pvp", "chat alice /defect kit list add", "click alice 54", "close alice");
        server.stop();
        start();

        // The new server's alice starts with an empty inventory, so the claimed sword lands in
        // slot 0; tab offers the saved allowed item.
        run("join alice", "op alice", "chat alice /defect kit claim pvp", "tab alice /defect kit list remove ");
        assertEquals("tab: diamond_sword", lastLine());
        ItemMeta claimed = player("alice").getInventory().getItem(0).getItemMeta();
        assertEquals("Edge", claimed.getDisplayName());
        assertEquals(7, ((Damageable) claimed).getDamage());
    }
}
