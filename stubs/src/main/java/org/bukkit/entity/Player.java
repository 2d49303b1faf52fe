// Stand-in for the game server's API (stubs/): only what the Defects plug-in calls.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Sound;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.EntityDamageEvent.DamageCause;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.inventory.meta.Damageable;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.potion.PotionEffect;
import org.bukkit.potion.PotionEffectType;

public class Player extends Entity implements CommandSender {
    private static final int MAX_AIR = 300;

    private final String name;
    private final UUID uniqueId;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<PotionEffectType, PotionEffect> effects = new EnumMap<>(PotionEffectType.class);
    private final Map<Material, Integer> cooldowns = new EnumMap<>(Material.class);
    private final Set<UUID> hiddenPlayers = new HashSet<>();
    private boolean op;
    private boolean online;
    private boolean blocking;
    private double health = 20.0D;
    private int fireTicks;
    private int remainingAir = MAX_AIR;
    private int ticksLived;
    private GameMode gameMode = GameMode.SURVIVAL;
    private InventoryView openInventory;

    // The offline-mode id: stable for a name.
    public Player(String name, Location spawn) {
        super(spawn);
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public void sendMessage(String message) {
        Bukkit.getServer().print("[" + name + "] " + message);
    }

    public void sendActionBar(String message) {
        Bukkit.getServer().print("[" + name + "] action bar: " + message);
    }

    public void playSound(Location location, Sound sound, float volume, float pitch) {
        Bukkit.getServer().print("[" + name + "] sound " + sound);
    }

    @Override
    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    // Both of the plug-in's permissions default to op.
    @Override
    public boolean hasPermission(String permission) {
        return op;
    }

    public boolean isOnline() {
        return online;
    }

    public void setOnline(boolean online) {
        this.online = online;
        openInventory = null;
    }

    public double getHealth() {
        return health;
    }

    /**
     * Bukkit rejects health below zero or above the maximum with an IllegalArgumentException; this
     * stub stores any value.
     */
    public void setHealth(double health) {
        this.health = health;
    }

    /**
     * Fixed here; Bukkit reads the max health attribute, which can be changed.
     */
    public double getMaxHealth() {
        return 20.0D;
    }

    public boolean isDead() {
        return health <= 0.0D;
    }

    public int getFireTicks() {
        return fireTicks;
    }

    public void setFireTicks(int fireTicks) {
        this.fireTicks = fireTicks;
    }

    public void setRemainingAir(int remainingAir) {
        this.remainingAir = remainingAir;
    }

    public int getTicksLived() {
        return ticksLived;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    /**
     * No game mode change event fires here, unlike Bukkit, so no listener can cancel the change.
     */
    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public boolean isBlocking() {
        return blocking;
    }

    public void setBlocking(boolean blocking) {
        this.blocking = blocking;
    }

    /**
     * Returns nothing, unlike Bukkit's, which returns a boolean telling whether the effect was
     * added.
     */
    public void addPotionEffect(PotionEffect effect) {
        effects.put(effect.type(), effect);
    }

    public void setCooldown(Material material, int ticks) {
        cooldowns.put(material, ticks);
    }

    public void hidePlayer(JavaPlugin plugin, Player target) {
        if (hiddenPlayers.add(target.getUniqueId())) {
            Bukkit.getServer().print(name + " can no longer see " + target.getName());
        }
    }

    public void showPlayer(JavaPlugin plugin, Player target) {
        if (hiddenPlayers.remove(target.getUniqueId())) {
            Bukkit.getServer().print(name + " can see " + target.getName() + " again");
        }
    }

    public boolean canSee(Player target) {
        return !hiddenPlayers.contains(target.getUniqueId());
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public InventoryView openInventory(Inventory top) {
        // Bukkit fires an open event that can cancel this and closes any inventory already open
        // first; here the old view is just replaced with no event.
        openInventory = new InventoryView(top, inventory);
        Bukkit.getServer().print(name + " opened " + top.getTitle());
        return openInventory;
    }

    public InventoryView getOpenInventory() {
        // Null when nothing is open here; Bukkit never returns null but gives the view of the
        // player's own inventory.
        return openInventory;
    }

    public void closeInventory() {
        if (openInventory != null) {
            Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(openInventory, this));
            openInventory = null;
        }
    }

    public void damage(double amount, Entity source) {
        hurt(source == null
            ? new EntityDamageEvent(this, DamageCause.CUSTOM, amount)
            : new EntityDamageByEntityEvent(source, this, DamageCause.ENTITY_ATTACK, amount, false));
    }

    // Fires the event; unless it is cancelled, takes the final damage from health and wears each armour piece by one point.
    public void hurt(EntityDamageEvent event) {
        if (isDead()) {
            return;
        }
        if (Bukkit.getPluginManager().callEvent(event).isCancelled()) {
            Bukkit.getServer().print(name + " was not hurt: " + event.getCause() + " cancelled");
            return;
        }
        health = Math.max(0.0D, health - event.getFinalDamage());
        for (ItemStack piece : inventory.getArmorContents()) {
            if (piece != null) {
                Damageable meta = (Damageable) piece.getItemMeta();
                meta.setDamage(meta.getDamage() + 1);
                piece.setItemMeta(meta);
            }
        }
        Bukkit.getServer().print(String.format(Locale.ROOT, "%s took %.2f %s damage, health %.2f%s",
            name, event.getFinalDamage(), event.getCause(), health, isDead() ? ", dead" : ""));
    }

    // One server tick: the player ages, burns down, gets air back, and effects and cooldowns run down.
    public void tick() {
        ticksLived++;
        fireTicks = Math.max(0, fireTicks - 1);
        remainingAir = Math.min(MAX_AIR, remainingAir + 1);
        effects.replaceAll((type, effect) -> new PotionEffect(type, effect.duration() - 1, effect.amplifier(), effect.ambient(), effect.particles(), effect.icon()));
        effects.values().removeIf(effect -> effect.duration() <= 0);
        cooldowns.replaceAll((material, ticks) -> ticks - 1);
        cooldowns.values().removeIf(ticks -> ticks <= 0);
    }

    public List<String> status() {
        List<String> hidden = Bukkit.getServer().getOnlinePlayers().stream().filter(other -> !canSee(other)).map(Player::getName).toList();
        return List.of(
            String.format(Locale.ROOT, "%s: health %.2f, at %s, fire %d, air %d, %s, velocity %s", name, health, getLocation(), fireTicks, remainingAir, gameMode, getVelocity()),
            name + ": effects " + effects.values() + ", cooldowns " + cooldowns + ", cannot see " + hidden,
            name + ": " + inventory,
            name + ": open " + (openInventory == null ? "nothing" : openInventory.getTopInventory()));
    }
}
