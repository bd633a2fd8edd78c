/*
 * Builds the plugin's chest menus: catalog browsing, categories, sorting, trade confirmation,
 * sell-all review, the player market and the admin panel. Each builder first offers the player to
 * the Bedrock handler and only builds a chest menu when that call returns false. A chest menu is a
 * Menu holder whose action map links each button slot to an action string. The click listener
 * cancels every click in such a menu, reads the clicked slot's action, and on the next tick sends
 * it back into these builders or into the plugin's services. The browsing and markets maps keep
 * each player's last filter and page so that back buttons can reopen the same view.
 */
package fr.obrolor.universalshop;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * Registered as a Bukkit listener so that click and drag handling covers every Menu it creates. It
 * holds per-player navigation state in two maps keyed by player UUID.
 */
public final class ShopMenus implements Listener{

  private final UniversalShop plugin;
  /**
   * The last catalog filter and page shown to each player, read by back and setSort to reopen the
   * same view.
   */
  private final Map<UUID, BrowseContext>browsing=new HashMap<UUID, BrowseContext>();
  /**
   * The last market filter, sort, mine flag and page for each player, read by marketBack,
   * marketSearch and marketSort to keep the market view between actions.
   */
  private final Map<UUID, MarketContext>markets=new HashMap<UUID, MarketContext>();

  /**
   * An immutable snapshot of a catalog view; browse replaces it on every call instead of changing
   * it.
   */
  private static final class BrowseContext{
    final String filter;
    final int page;

    BrowseContext(final String filter, final int page){
      this.filter=filter;
      this.page=page;
    }
  }

  /**
   * An immutable snapshot of a market view; the no-argument market(p, page) overload rebuilds the
   * view from it.
   */
  static final class MarketContext{
    final String filter;
    final String sort;
    final boolean mine;
    final int page;

    MarketContext(final String filter, final String sort, final boolean mine, final int page){
      this.filter=filter;
      this.sort=sort;
      this.mine=mine;
      this.page=page;
    }
  }

  public ShopMenus(final UniversalShop plugin){
    this.plugin=plugin;
  }

  /**
   * Drops both navigation snapshots for one player. Back navigation afterwards falls back to the
   * unfiltered first page, and the market falls back to newest order.
   */
  void forget(final UUID id){
    this.browsing.remove(id);
    this.markets.remove(id);
  }

  /**
   * Empties both navigation maps for all players at once.
   */
  void clear(){
    this.browsing.clear();
    this.markets.clear();
  }

  /**
   * Hands the message key, the fallback text and the name/value replacement pairs to the plugin's
   * text formatter for this player.
   */
  String text(final Player p, final String key, final String fallback, final String... replacements){
    return this.plugin.texts.format(p, key, fallback, replacements);
  }

  private String title(final Player p, final String key, final String fallback, final String... replacements){
    return menuTitle(this.text(p, key, fallback, replacements));
  }

  /**
   * Colors the text first and only then cuts it, so color codes count toward the 32-character
   * limit. For example, a 40-character colored title keeps its first 32 characters, or 31 when
   * character 32 is a section sign or a high surrogate.
   */
  static String menuTitle(final String value){
    String title=UniversalShop.color(value);
    if(title.length() <= 32) return title;
    title=title.substring(0, 32);
    // Avoid leaving a dangling color code or half of a surrogate pair after truncation
    final char last=title.charAt(title.length() - 1);
    if(last == '\u00a7' || Character.isHighSurrogate(last)) title=title.substring(0, title.length() - 1);
    return title;
  }

  /**
   * Any pending chat-input prompt is cancelled before the permission checks. A refused action, or
   * a handled Bedrock form, therefore still leaves no prompt waiting.
   */
  public void adminPanel(final Player p)throws Exception{
    this.plugin.inputs.cancel(p.getUniqueId());
    this.plugin.requireAction(p, "admin.panel");
    this.plugin.requireAdmin(p, "panel");
    if(this.plugin.bedrock.adminPanel(p)) return;
    final Menu m=new Menu(p);
    m.layout="admin";
    m.title=this.title(p, "menu.admin.title", "UniversalShop | Management");
    m.inventory=Bukkit.createInventory(m, 54, m.title);
    // Module toggle buttons fill consecutive slots from 10, one for each module in
    // ManagementPolicy.MODULES. They appear only for admins with the manage right.
    int slot=10;
    // Each toggle's action carries the opposite of the module's current state. The click handler
    // forwards it as /shop arguments and then reopens this panel, so the label refreshes.
    for(final String module : ManagementPolicy.MODULES){
      final boolean enabled=this.plugin.management.enabled(module);
      if(this.plugin.hasAdmin(p, "manage")) this.button(m, slot++, enabled ? Material.EMERALD : Material.REDSTONE,
        (enabled ? "&a" : "&c") + module + ": " + (enabled ? "ON" : "OFF"),
        "admin:manage:" + (enabled ? "disable:" : "enable:") + module,
        this.text(p, "menu.admin.toggle", "&7Click to toggle this optional module."));
    }
    if(this.plugin.hasAdmin(p, "catalog")) this.button(m, 4, Product.material("CRAFTING_TABLE|WORKBENCH"), this.text(p, "menu.admin.editor", "&6Catalog editor"), "editor",
      this.text(p, "menu.admin.editor-help", "&7Create and edit products in game."));
    if(this.plugin.hasAdmin(p, "stock")) this.button(m, 45, Material.CHEST, this.text(p, "menu.admin.stock", "&eStock overview"), "admin:manage:stock");
    if(this.plugin.hasAdmin(p, "history")){
      this.button(m, 46, Material.BOOK, this.text(p, "menu.admin.stats", "&eSales statistics"), "admin:manage:stats");
      this.button(m, 47, Material.PAPER, this.text(p, "menu.admin.report", "&eExport sales CSV"), "admin:manage:report");
    }
    if(this.plugin.hasAdmin(p, "manage")){
      this.button(m, 49, Material.EMERALD, this.text(p, "menu.admin.open", "&aOpen shop"), "admin:manage:open");
      this.button(m, 51, Material.REDSTONE, this.text(p, "menu.admin.close", "&cClose shop"), "admin:manage:close");
    }
    // The close button is added with no admin check. Like every button, it is still hidden when
    // its action is disabled for this player.
    this.button(m, 53, Material.ARROW, this.text(p, "menu.close", "&cClose"), "close");
    this.open(p, m);
  }

  /**
   * The holder of every chest menu built here; click and drag events recognise plugin menus by
   * this type. Fields other than owner, actions and inventory are filled only by the layouts that
   * need them.
   */
  static final class Menu implements InventoryHolder{

    Inventory inventory;
    String layout;
    String title;
    /**
     * The UUID of the player the menu was built for; clicks by anyone else are ignored.
     */
    final UUID owner;
    /**
     * Maps an inventory slot to the action string run when it is clicked. Slots without an entry
     * do nothing.
     */
    final Map<Integer, String>actions=new HashMap<Integer, String>();
    /**
     * Starts empty, which browse and back treat as the whole catalog.
     */
    String filter="";
    int page;
    Product product;
    /**
     * Item id to quantity for a sell-all preview, copied in insertion order.
     */
    Map<String, Integer>basket;
    /**
     * The catalog revision at preview time; a sell-all confirmation is refused if the revision has
     * changed since.
     */
    long revision;
    ItemStack sample;
    int quantity;
    boolean buying;
    /**
     * Either the quoted trade total or the listing price, depending on the layout.
     */
    long price;
    /**
     * Epoch milliseconds after which confirm, confirm-basket and create-listing refuse to act. Set
     * to now plus 30 seconds.
     */
    long expires;
    MarketContext market;

    Menu(final Player p){
      this.owner=p.getUniqueId();
    }

    @Override
    public Inventory getInventory(){
      return this.inventory;
    }
  }

  /**
   * Creates a one-item stack of the given material and decorates it like preview does.
   */
  static ItemStack icon(final Material type, final String name, final String... lines){
    return preview(new ItemStack(type), name, lines);
  }

  /**
   * Works on a clone, so the catalog item or stored listing item passed in is never changed. A
   * null name keeps the item's existing display name.
   */
  static ItemStack preview(final ItemStack sample, final String name, final String... lines){
    final ItemStack item=sample.clone();
    final ItemMeta meta=item.getItemMeta();
    if(name != null) meta.setDisplayName(UniversalShop.color(name));
    // New lines are appended after any lore the sample already has, so a listed item keeps its own
    // description above the shop's lines.
    final List<String>lore=meta.hasLore() ? new ArrayList<String>(meta.getLore()) : new ArrayList<String>();
    for(final String line : lines) lore.add(UniversalShop.color(line));
    meta.setLore(lore);
    item.setItemMeta(meta);
    return item;
  }

  /**
   * Maps an action string to the action key used both for permission checks and for icon overrides
   * in menu-icons. The order of the tests matters: specific market prefixes such as buy-listing:
   * must be caught before the general market prefix, which also catches marketback, marketnext and
   * the like.
   */
  private String policy(final Menu menu, final String action){
    if(action.equals("categories") || action.startsWith("category:")) return "category";
    if(action.startsWith("buy-listing:")) return "market.buy";
    if(action.startsWith("cancel-listing:")) return "market.cancel";
    if(action.equals("list") || action.equals("create-listing")) return "market.list";
    if(action.equals("claim")) return "market.claim";
    if(action.equals("notifications")) return "market.notices";
    if(action.startsWith("market") || action.startsWith("listing:")) return "market";
    // Switching opens the opposite direction, so it needs the right for the direction being
    // switched to. For example, while buying it needs sell.
    if(action.equals("switch")) return menu.buying ? "sell" : "buy";
    if(action.equals("confirm")) return menu.buying ? "buy" : "sell";
    if(action.equals("confirm-basket")) return "sellall";
    // Quantity changes stay in the current direction, so they need the same right as confirm.
    if(action.startsWith("qty:") || action.equals("custom") || action.equals("maximum")) return menu.buying ? "buy" : "sell";
    if(action.equals("editor")) return "admin.editor";
    if(action.startsWith("admin:")) return "admin.manage";
    if(action.startsWith("sort:")) return "sort";
    // Any action not matched above is its own key, for example search, favorites, home or close.
    return action;
  }

  /**
   * Adds a button only when its action is enabled for the menu's owner. A config entry under
   * menu-icons.<policy key> may replace the default material.
   */
  private void button(final Menu m, final int slot, final Material material, final String label, final String action, final String... lore){
    final Player owner=Bukkit.getPlayer(m.owner);
    // When the owner is offline, the enabled check is skipped and the button is always placed.
    if(owner != null && !this.plugin.actionEnabled(owner, this.policy(m, action))) return;
    final Material configured=Product.material(this.plugin.getConfig().getString("menu-icons." + this.policy(m, action), ""));
    // Falls back to the given material when the configured name resolves to null or to AIR, which
    // covers a missing config entry.
    m.inventory.setItem(slot, icon(configured == null || configured == Material.AIR ? material : configured, label, lore));
    // The action is recorded only here, so a hidden button also has no action; clicking its slot
    // does nothing.
    m.actions.put(slot, action);
  }

  /**
   * The layout manager may change or replace the inventory using the menu's actions, page, title
   * and configured background. The result is stored back into the menu before it is shown.
   */
  private void open(final Player p, final Menu m){
    m.inventory=this.plugin.layouts.apply(m.layout, m.inventory, m, m.actions, m.page, m.title, this.plugin.getConfig().getString("menu-background", ""));
    p.openInventory(m.inventory);
  }

  /**
   * Clamps a requested page to the last existing page, counting from zero. For example, 57 entries
   * at 28 per page give a last page of 56/28 = 2, so a request of 5 becomes 2 and -1 becomes 0.
   * With no entries, (0-1)/28 is 0 in integer division, so the result is page 0.
   */
  private static int page(final int requested, final int count, final int size){
    return Math.max(0, Math.min(requested, Math.max(0, (count - 1) / size)));
  }

  public void browse(final Player p, final String filter, final int requested)throws Exception{
    this.plugin.inputs.cancel(p.getUniqueId());
    this.plugin.service.allowed(p);
    // The deals view needs its own action right on top of the general shop check.
    if(filter.equalsIgnoreCase("deals")) this.plugin.requireAction(p, "deals");
    final List<Product>matches=this.plugin.management.catalog(p, filter);
    final int capacity=this.plugin.layouts.get("browse").capacity();
    // Bedrock forms page by 12 entries; the chest menu pages by the layout capacity
    int selected=page(requested, matches.size(), this.plugin.bedrock.available(p) ? 12 : capacity);
    // The snapshot is stored before the Bedrock attempt, so a Bedrock form that is shown still
    // leaves a back target.
    this.browsing.put(p.getUniqueId(), new BrowseContext(filter, selected));
    if(this.plugin.bedrock.browse(p, filter, selected)) return;
    // Reaching here means no Bedrock form was shown, so the page is clamped again with the chest
    // capacity and the snapshot is overwritten. Otherwise the stored page could be based on 12
    // entries per page.
    selected=page(requested, matches.size(), capacity);
    this.browsing.put(p.getUniqueId(), new BrowseContext(filter, selected));
    final Menu m=new Menu(p);
    m.filter=filter; m.page=selected; m.layout="browse";
    m.title=this.title(p, "menu.browse.title", "&8UniversalShop &6| &8{page}", "page", String.valueOf(selected + 1));
    m.inventory=Bukkit.createInventory(m, 54, m.title);
    // Fetched once per page, not once per product.
    final Set<String>deals=this.plugin.service.deals();
    // Only the entries of the selected page are placed. For example, a capacity of 28 on page 1
    // shows entries 28 to 55.
    for(int i=selected * capacity; i < Math.min(matches.size(), (selected + 1) * capacity); i++){
      final Product product=matches.get(i); final List<String>lore=new ArrayList<String>();
      lore.add("&8" + product.category + " / " + product.id);
      // A negative buy or sell price marks the direction as not offered, so no price line is shown
      // for it. The quoted price is for one item.
      if(product.buy >= 0 && this.plugin.actionEnabled(p, "buy")) lore.add(this.text(p, "menu.product.buy", "&aBuy: {price} &7Left click", "price", this.plugin.money(this.plugin.service.quote(p, product, 1, true))));
      if(product.sell >= 0 && this.plugin.actionEnabled(p, "sell")) lore.add(this.text(p, "menu.product.sell", "&eSell: {price} &7Right click", "price", this.plugin.money(this.plugin.service.quote(p, product, 1, false))));
      lore.add(this.text(p, "menu.product.stack", "&7Shift click: stack"));
      if(this.plugin.management.enabled("personal") && this.plugin.actionEnabled(p, "favorite")) lore.add(this.text(p, "menu.product.favorite", "&bMiddle click: toggle favorite"));
      lore.add(this.text(p, "menu.product.stock", "&7Stock: {stock}", "stock", this.stockText(p, product)));
      if(deals.contains(product.id)) lore.add(this.text(p, "menu.product.deal", "&6Featured deal"));
      // A negative remaining limit means no quota, so the quota line is left out.
      if(this.plugin.service.remainingLimit(p, product, true) >= 0) lore.add(this.limitText(p, product, true));
      if(this.plugin.service.remainingLimit(p, product, false) >= 0) lore.add(this.limitText(p, product, false));
      if(!this.plugin.management.policy.direction(product.id, product.category, true)) lore.add(this.text(p, "menu.product.buy-paused", "&cPurchases are paused for this product."));
      if(!this.plugin.management.policy.direction(product.id, product.category, false)) lore.add(this.text(p, "menu.product.sell-paused", "&cSales are paused for this product."));
      // The slot is the entry's position within its page; i % capacity maps entries 28 to 55 back
      // to slots 0 to 27. Each product slot gets a product:<id> action.
      final int slot=i % capacity; m.inventory.setItem(slot, preview(product.item, "&f" + product.name, lore.toArray(new String[0]))); m.actions.put(slot, "product:" + product.id);
    }
    // With no matches, slot 0 shows a hint item that has no action.
    if(matches.isEmpty()) m.inventory.setItem(0, icon(Material.PAPER, this.text(p, "menu.empty", "&eNo matching products"), this.text(p, "menu.empty-help", "&7Try another search or category.")));
    // Favorites, recent trades and sort exist only while the personal module is enabled.
    if(this.plugin.management.enabled("personal")){ this.button(m, 37, Material.GOLD_INGOT, this.text(p, "menu.favorites", "&eFavorites"), "favorites"); this.button(m, 38, Product.material("CLOCK|WATCH"), this.text(p, "menu.recent", "&eRecent trades"), "recent"); this.button(m, 39, Material.PAPER, this.text(p, "menu.sort", "&eSort products"), "sort"); }
    this.button(m, 41, Material.CHEST, this.text(p, "menu.all", "&eAll products"), "home");
    if(this.plugin.hasAdmin(p, "catalog")) this.button(m, 43, Product.material("CRAFTING_TABLE|WORKBENCH"), this.text(p, "menu.admin.editor", "&6Catalog editor"), "editor");
    // Previous is offered only past the first page. Next, further down, only when entries remain
    // beyond this page.
    if(selected > 0) this.button(m, 45, Material.ARROW, this.text(p, "menu.previous", "&ePrevious page"), "prev");
    this.button(m, 46, Material.CHEST, this.text(p, "menu.categories", "&6Categories"), "categories");
    this.button(m, 47, Material.GOLD_INGOT, this.text(p, "menu.deals", "&6Featured deals"), "deals", this.text(p, "menu.deals-reset", "&7Next rotation (UTC): {time}", "time", this.plugin.service.nextRotation().toString()));
    this.button(m, 48, Material.PAPER, this.text(p, "menu.search", "&eSearch"), "search", this.text(p, "menu.search-help", "&7Search names, IDs and categories."), "&7" + filter);
    this.button(m, 49, Material.EMERALD, this.text(p, "menu.balance", "&aBalance: {balance}", "balance", this.plugin.money(this.plugin.service.balance(p))), "balance");
    this.button(m, 50, Material.BOOK, this.text(p, "menu.market", "&bPlayer market"), "market");
    this.button(m, 51, Material.HOPPER, this.text(p, "menu.sellall", "&eSell inventory"), "sellall", this.text(p, "menu.sellall-help", "&7Review matching items before selling."));
    this.button(m, 52, Material.REDSTONE, this.text(p, "menu.close", "&cClose"), "close");
    // For example, 57 entries at 28 per page: page 1 ends at 56, which is below 57, so next is
    // shown; on page 2, 84 is not below 57, so it is not.
    if((selected + 1) * capacity < matches.size()) this.button(m, 53, Material.ARROW, this.text(p, "menu.next", "&eNext page"), "next");
    this.open(p, m);
  }

  /**
   * A negative stock from the service is shown as the localised Unlimited text.
   */
  String stockText(final Player p, final Product product){ final long stock=this.plugin.service.stock(product); return stock < 0 ? this.text(p, "menu.unlimited", "Unlimited") : String.valueOf(stock); }
  /**
   * Used for lore lines in browse and confirm. A negative remaining count means no quota applies.
   */
  String limitText(final Player p, final Product product, final boolean buying){
    final int remaining=this.plugin.service.remainingLimit(p, product, buying);
    return this.text(p, buying ? "menu.remaining-buy" : "menu.remaining-sell",
      buying ? "&7Buy quota remaining today: {remaining}" : "&7Sell quota remaining today: {remaining}",
      "remaining", remaining < 0 ? this.text(p, "menu.unlimited", "Unlimited") : String.valueOf(remaining));
  }

  /**
   * Reopens the last catalog view, or the unfiltered first page when the player has no snapshot.
   */
  void back(final Player p)throws Exception{
    final BrowseContext c=this.browsing.get(p.getUniqueId());
    this.browse(p, c == null ? "" : c.filter, c == null ? 0 : c.page);
  }

  /**
   * Asks for the search text in chat. The action right is checked again inside the callback,
   * because it may have been removed while the player was typing.
   */
  void search(final Player p){
    this.plugin.requireAction(p, "search");
    this.plugin.inputs.request(p, this.text(p, "input.search", "&eEnter a product name, category or ID (type * for all):"), value -> {
      this.plugin.requireAction(p, "search");
      // An asterisk clears the filter, and every search starts again at page 0.
      this.browse(p, value.equals("*") ? "" : value, 0);
    });
  }

  /**
   * Reads a quantity from chat and reopens the confirmation with it.
   */
  void customQuantity(final Player p, final Product product, final boolean buying){
    this.plugin.requireAction(p, buying ? "buy" : "sell");
    this.plugin.inputs.request(p, this.text(p, "input.quantity", "&eEnter the quantity for {product}:", "product", product.name), value -> {
      // Accepts one to four digits; any other text throws before the catalog is consulted.
      if(!value.matches("[0-9]{1,4}")) throw new IllegalArgumentException("Enter a whole number from 1 to 2304.");
      // The identity comparison rejects the input when the catalog entry was replaced while the
      // prompt was open, so a stale Product object is never quoted.
      if(this.plugin.products.get(product.id) != product) throw new IllegalArgumentException("The catalog changed. Open a fresh quote.");
      this.confirm(p, product, Integer.parseInt(value), buying);
    });
  }

  /**
   * Offers the three catalog sort orders; each button's action carries its order after sort:.
   */
  void sorting(final Player p)throws Exception{
    this.plugin.requireAction(p, "sort");
    if(this.plugin.bedrock.sorting(p)) return;
    final Menu m=new Menu(p);
    m.layout="sort";
    m.title=this.title(p, "menu.sort-title", "UniversalShop | Sort");
    m.inventory=Bukkit.createInventory(m, 27, m.title);
    this.button(m, 10, Material.CHEST, this.text(p, "menu.sort-catalog", "&eCatalog order"), "sort:catalog");
    this.button(m, 13, Material.PAPER, this.text(p, "menu.sort-name", "&eName"), "sort:name");
    this.button(m, 16, Material.GOLD_INGOT, this.text(p, "menu.sort-price", "&eBuy price"), "sort:price");
    this.button(m, 22, Material.ARROW, this.text(p, "menu.back", "&eBack"), "back");
    this.open(p, m);
  }

  /**
   * The snapshot is read before the new order is saved, so the player returns to the same filter
   * and page afterwards.
   */
  void setSort(final Player p, final String sort)throws Exception{
    final BrowseContext c=this.browsing.get(p.getUniqueId());
    this.plugin.requireAction(p, "sort"); this.plugin.service.allowed(p);
    if(!this.plugin.management.enabled("personal")) throw new IllegalArgumentException("The personal module is disabled.");
    if(!Arrays.asList("catalog", "name", "price").contains(sort)) throw new IllegalArgumentException("Sort must be catalog, name or price.");
    // Changes a copy of the stored state and passes it to store.save with a label naming the
    // player, leaving the live state untouched until the save.
    final YamlConfiguration next=this.plugin.store.copy(); next.set("management.personal." + p.getUniqueId() + ".sort", sort); this.plugin.store.save(next, "SORT " + p.getUniqueId());
    this.browse(p, c == null ? "" : c.filter, c == null ? 0 : c.page);
  }

  /**
   * Shows the categories of the products this player can see, one page per call.
   */
  public void categories(final Player p, final int requested)throws Exception{
    this.plugin.inputs.cancel(p.getUniqueId());
    this.plugin.requireAction(p, "category"); this.plugin.service.allowed(p);
    if(this.plugin.bedrock.categories(p, requested)) return;
    // The TreeSet removes duplicate category names and keeps them in natural sort order, so page
    // contents stay the same between calls.
    final Set<String>set=new TreeSet<String>();
    for(final Product product : this.plugin.products.values()) if(this.plugin.service.visible(p, product)) set.add(product.category);
    final List<String>names=new ArrayList<String>(set);
    final int capacity=this.plugin.layouts.get("categories").capacity();
    final Menu m=new Menu(p);
    m.page=page(requested, names.size(), capacity);
    m.layout="categories";
    m.title=this.title(p, "menu.categories-title", "UniversalShop | Categories");
    m.inventory=Bukkit.createInventory(m, 54, m.title);
    // Each category button opens the catalog filtered by that category name, starting at page 0.
    for(int i=m.page * capacity; i < Math.min(names.size(), (m.page + 1) * capacity); i++) this.button(m, i % capacity, Material.CHEST, "&6" + names.get(i), "category:" + names.get(i));
    if(m.page > 0) this.button(m, 45, Material.ARROW, this.text(p, "menu.previous", "&ePrevious page"), "catprev");
    this.button(m, 49, Material.CHEST, this.text(p, "menu.all", "&eAll products"), "home");
    if((m.page + 1) * capacity < names.size()) this.button(m, 53, Material.ARROW, this.text(p, "menu.next", "&eNext page"), "catnext");
    this.open(p, m);
  }

  /**
   * Shows a quote for one product, quantity and direction that is valid for 30 seconds, with
   * buttons to change the quantity or direction.
   */
  public void confirm(final Player p, final Product product, final int quantity, final boolean buying)throws Exception{
    this.plugin.inputs.cancel(p.getUniqueId());
    this.plugin.requireAction(p, buying ? "buy" : "sell");
    this.plugin.service.allowed(p);
    // The reference comparison also rejects a product that still has the same id but belongs to an
    // older catalog load.
    if(this.plugin.products.get(product.id) != product || !this.plugin.service.visible(p, product))
      throw new IllegalArgumentException("This product is unavailable. Open the catalog again.");
    if(this.plugin.bedrock.confirm(p, product, quantity, buying)) return;
    final Menu m=new Menu(p);
    m.product=product; m.quantity=quantity; m.buying=buying;
    // The quote is stored in the menu and later passed to trade as the agreed price.
    m.price=this.plugin.service.quote(p, product, quantity, buying);
    m.expires=System.currentTimeMillis() + 30_000L;
    m.layout="confirm";
    m.title=this.title(p, "menu.confirm-title", "UniversalShop | Confirm");
    m.inventory=Bukkit.createInventory(m, 36, m.title);
    m.inventory.setItem(13, preview(product.item, "&f" + product.name,
      this.text(p, buying ? "menu.confirm-buy" : "menu.confirm-sell", buying ? "&7Buy {quantity}" : "&7Sell {quantity}", "quantity", String.valueOf(quantity)),
      this.text(p, "menu.total", "&6Total: {price}", "price", this.plugin.money(m.price)),
      this.limitText(p, product, buying), this.text(p, "menu.quote-expiry", "&7Quote expires in 30 seconds.")));
    this.button(m, 11, Material.EMERALD, this.text(p, "menu.confirm", "&aConfirm"), "confirm");
    this.button(m, 15, Material.REDSTONE, this.text(p, "menu.cancel", "&cCancel"), "back");
    // Quantity choices are offered only for products without commands; products with commands keep
    // the quantity they were opened with.
    if(product.commands.isEmpty()){
      final int max=this.plugin.getConfig().getInt("max-transaction-items", 2304);
      int slot=18;
      // Preset sizes above the configured maximum are left out, so the buttons fill slots 18 to 21
      // from the left with no gaps.
      for(int size : new int[]{1, 16, 64, 256}) if(size <= max)
        this.button(m, slot++, Material.PAPER, this.text(p, "menu.quantity", "&e{quantity} items", "quantity", String.valueOf(size)), "qty:" + size);
      this.button(m, 23, Material.BOOK, this.text(p, "menu.custom-quantity", "&eCustom quantity"), "custom");
      // Computed once when the menu is built; the maximum action computes it again at click time.
      final int possible=this.plugin.service.maxQuantity(p, product, buying);
      this.button(m, 24, Material.HOPPER, this.text(p, "menu.max-quantity", "&aMaximum: {quantity}", "quantity", String.valueOf(possible)), "maximum", this.text(p, "menu.max-help", "&7Considers money, inventory, stock and quotas."));
    }
    // The switch button appears only when the opposite direction has a non-negative price.
    if((buying ? product.sell : product.buy) >= 0) this.button(m, 26, Material.PAPER, this.text(p, buying ? "menu.switch-sell" : "menu.switch-buy", buying ? "&eSwitch to Sell" : "&eSwitch to Buy"), "switch");
    this.open(p, m);
  }

  /**
   * Shows a sell-all basket with its precomputed total for review. It always returns true, whether
   * a Bedrock form or the chest menu was shown.
   */
  boolean sellAll(final Player p, final Map<String, Integer>basket, final long quote)throws Exception{
    this.plugin.requireAction(p, "sellall");
    this.plugin.requireAction(p, "sell");
    this.plugin.service.allowed(p);
    this.plugin.inputs.cancel(p.getUniqueId());
    if(this.plugin.bedrock.sellAll(p, basket, quote)) return true;
    // The basket is copied, so later changes to the caller's map do not alter what is confirmed.
    // The catalog revision is captured so a reload before confirmation is detected.
    final Menu m=new Menu(p); m.basket=new LinkedHashMap<String, Integer>(basket); m.price=quote; m.expires=System.currentTimeMillis() + 30_000L; m.revision=this.plugin.catalogRevision(); m.layout="sellall";
    m.title=this.title(p, "bedrock.sellall-title", "UniversalShop | Sell inventory");
    // Basket lines fill slots from 18 up to the layout capacity; entries beyond that are not shown
    // but stay in the basket.
    m.inventory=Bukkit.createInventory(m, 54, m.title); int slot=18; final int end=18 + this.plugin.layouts.get("sellall").capacity();
    for(final Map.Entry<String, Integer>entry : basket.entrySet()){ final Product product=this.plugin.product(entry.getKey());
      // Each line shows a separate one-direction sell quote for that item and quantity. The
      // overall total in slot 13 is the quote that was passed in.
      if(slot < end) m.inventory.setItem(slot++, preview(product.item, "&f" + product.name, this.text(p, "menu.quantity", "&e{quantity} items", "quantity", String.valueOf(entry.getValue())), this.text(p, "menu.total", "&6Total: {price}", "price", this.plugin.money(this.plugin.service.quote(p, product, entry.getValue().intValue(), false))))); }
    m.inventory.setItem(13, icon(Material.BOOK, this.text(p, "menu.basket-summary", "&e{count} product types", "count", String.valueOf(basket.size())), this.text(p, "menu.total", "&6Total: {price}", "price", this.plugin.money(quote)), this.text(p, "menu.quote-expiry", "&7Quote expires in 30 seconds.")));
    this.button(m, 11, Material.EMERALD, this.text(p, "bedrock.confirm-sell", "&aConfirm sale"), "confirm-basket"); this.button(m, 15, Material.REDSTONE, this.text(p, "menu.cancel", "&cCancel"), "back"); this.open(p, m); return true;
  }

  /**
   * Reopens the market at a given page with the stored filter, sort and mine flag. Without a
   * snapshot it uses no filter, newest order and all sellers.
   */
  public void market(final Player p, final int requested)throws Exception{ final MarketContext c=this.markets.get(p.getUniqueId()); this.market(p, c == null ? "" : c.filter, c == null ? "newest" : c.sort, c != null && c.mine, requested); }

  /**
   * Lists market listings matching the filter, sort and mine flag, one page per call. It uses the
   * same two-step paging as browse: a 12-entry Bedrock page first, then the chest capacity.
   */
  void market(final Player p, final String filter, final String sort, final boolean mine, final int requested)throws Exception{
    this.plugin.inputs.cancel(p.getUniqueId());
    this.plugin.requireAction(p, "market"); this.plugin.service.allowed(p);
    final List<String>ids=this.plugin.service.marketEntries(p, filter, sort, mine);
    final int capacity=this.plugin.layouts.get("market").capacity();
    final int selected=page(requested, ids.size(), this.plugin.bedrock.available(p) ? 12 : capacity);
    this.markets.put(p.getUniqueId(), new MarketContext(filter, sort, mine, selected));
    // When Bedrock shows a form, the snapshot stored just above keeps the 12-per-page index.
    if(this.plugin.bedrock.market(p, filter, sort, mine, selected)) return;
    final Menu m=new Menu(p);
    m.page=page(requested, ids.size(), capacity);
    // The chest menu stores its own snapshot with the capacity-based page, replacing the Bedrock
    // one.
    m.market=new MarketContext(filter, sort, mine, m.page); this.markets.put(p.getUniqueId(), m.market);
    m.layout="market";
    m.title=this.title(p, "menu.market-title", "UniversalShop | Player Market");
    m.inventory=Bukkit.createInventory(m, 54, m.title);
    // Listing fields are read straight from the stored state under market.<id>.
    final YamlConfiguration state=this.plugin.store.state();
    for(int i=m.page * capacity; i < Math.min(ids.size(), (m.page + 1) * capacity); i++){
      final String id=ids.get(i); final String path="market." + id; final ItemStack sample=state.getItemStack(path + ".item");
      // A listing with no stored item is skipped. Its slot stays empty and gets no action, and the
      // page still holds the same range of entries.
      if(sample == null) continue;
      // Ownership is decided by comparing the stored owner string with this player's UUID.
      final boolean own=p.getUniqueId().toString().equals(state.getString(path + ".owner"));
      // An expiry time equal to now already counts as expired.
      final boolean expired=state.getLong(path + ".expires") <= System.currentTimeMillis();
      m.inventory.setItem(i % capacity, preview(sample, null, "&8#" + id, this.text(p, "menu.market-seller", "&7Seller: {seller}", "seller", state.getString(path + ".seller")),
        this.text(p, "menu.quantity", "&e{quantity} items", "quantity", String.valueOf(state.getInt(path + ".quantity"))),
        this.text(p, "menu.total", "&6Total: {price}", "price", this.plugin.money(state.getLong(path + ".price"))),
        expired ? this.text(p, "menu.market-expired", "&cExpired - safely stored for recovery") : this.text(p, "menu.market-expiry", "&7Expires: {time}", "time", Instant.ofEpochMilli(state.getLong(path + ".expires")).toString()),
        own ? this.text(p, "menu.market-reclaim-help", "&eClick to reclaim") : this.text(p, "menu.market-buy-help", "&eClick to review purchase")));
      // Every listing opens its own review menu first; nothing is bought or reclaimed from this
      // view.
      m.actions.put(i % capacity, "listing:" + id);
    }
    // With no matching listings, slot 0 shows a hint item that has no action.
    if(ids.isEmpty()) m.inventory.setItem(0, icon(Material.PAPER, this.text(p, "menu.market-empty", "&eNo matching listings")));
    this.button(m, 36, Material.CHEST, this.text(p, "menu.market-mine", "&eMy listings"), "marketmine");
    this.button(m, 37, Product.material("CLOCK|WATCH"), this.text(p, "menu.market-expired-button", "&eExpired items"), "marketexpired");
    this.button(m, 38, Material.PAPER, this.text(p, "menu.search", "&eSearch"), "marketsearch");
    this.button(m, 39, Material.BOOK, this.text(p, "menu.market-sort", "&eSort: {sort}", "sort", this.sortName(p, sort)), "marketsort");
    this.button(m, 40, Material.CHEST, this.text(p, "menu.market-all", "&eAll active listings"), "marketall");
    this.button(m, 41, Material.EMERALD, this.text(p, "menu.market-list", "&aList held item"), "list");
    this.button(m, 42, Material.HOPPER, this.text(p, "menu.market-claim", "&aRecover items and earnings"), "claim", this.text(p, "menu.market-credit", "&7Unclaimed earnings: {price}", "price", this.plugin.money(this.plugin.service.pendingMarketCredit(p))));
    this.button(m, 43, Material.BOOK, this.text(p, "menu.market-notices", "&eSale notifications: {count}", "count", String.valueOf(this.plugin.service.notificationCount(p))), "notifications");
    if(m.page > 0) this.button(m, 45, Material.ARROW, this.text(p, "menu.previous", "&ePrevious page"), "marketprev");
    this.button(m, 49, Material.CHEST, this.text(p, "menu.server-shop", "&eServer shop"), "back");
    this.button(m, 52, Material.REDSTONE, this.text(p, "menu.close", "&cClose"), "close");
    if((m.page + 1) * capacity < ids.size()) this.button(m, 53, Material.ARROW, this.text(p, "menu.next", "&eNext page"), "marketnext");
    this.open(p, m);
  }

  /**
   * Returns to the last market view, or the first page of the default view.
   */
  void marketBack(final Player p)throws Exception{ final MarketContext c=this.markets.get(p.getUniqueId()); this.market(p, c == null ? 0 : c.page); }
  /**
   * The current sort and mine flag are captured before the prompt and kept for the search. The
   * filter is replaced, an asterisk clears it, and the result starts at page 0.
   */
  void marketSearch(final Player p){ this.plugin.requireAction(p, "market"); final MarketContext c=this.markets.get(p.getUniqueId()); this.plugin.inputs.request(p, this.text(p, "input.market-search", "&eSearch item names, materials or sellers (type * for all):"), value -> this.market(p, value.equals("*") ? "" : value, c == null ? "newest" : c.sort, c != null && c.mine, 0)); }
  /**
   * Cycles newest, price, name, seller and back to newest. With no snapshot, or an unknown sort,
   * indexOf gives -1, so the next sort is index 0, newest. From seller, (3+1) % 4 = 0, which is
   * also newest.
   */
  void marketSort(final Player p)throws Exception{ final MarketContext c=this.markets.get(p.getUniqueId()); final String[] sorts={"newest", "price", "name", "seller"}; final int at=c == null ? -1 : Arrays.asList(sorts).indexOf(c.sort); this.market(p, c == null ? "" : c.filter, sorts[(at + 1) % sorts.length], c != null && c.mine, 0); }
  /**
   * The sort name itself is the fallback, so a missing translation shows the raw key such as
   * price.
   */
  String sortName(final Player p, final String sort){ return this.text(p, "menu.market-sort-" + sort, sort); }
  /**
   * Sends each notice returned by consumeNotifications to the player, or a single no-notices
   * message, then reopens the market.
   */
  void notifications(final Player p)throws Exception{ this.plugin.requireAction(p, "market.notices"); final List<String>notices=this.plugin.service.consumeNotifications(p); if(notices.isEmpty()) this.plugin.tell(p, this.text(p, "market.no-notices", "&eNo unread sale notifications.")); for(final String notice : notices) this.plugin.tell(p, "&a" + notice); this.marketBack(p); }

  void claim(final Player p)throws Exception{
    this.plugin.requireAction(p, "market.claim");
    // The returned count is reported to the player; items that do not fit are not returned by this
    // menu.
    final int count=this.plugin.service.claimExpired(p);
    this.plugin.tell(p, this.text(p, "menu.market-claimed", "&aRecovered {count} expired listings. Items that do not fit remain safely stored.", "count", String.valueOf(count)));
    this.marketBack(p);
  }

  /**
   * Lists the held item through two chained chat prompts, first the count and then the total
   * price. A confirmation menu follows.
   */
  void createListing(final Player p)throws Exception{
    this.plugin.requireAction(p, "market.list"); this.plugin.service.allowed(p);
    final ItemStack held=p.getItemInHand();
    if(held == null || held.getType() == Material.AIR) throw new IllegalArgumentException("Hold an item to list.");
    // A one-item copy is kept for display and for comparison at publish time, so later changes to
    // the held stack do not alter it.
    final ItemStack sample=held.clone(); sample.setAmount(1);
    this.plugin.inputs.request(p, this.text(p, "input.market-quantity", "&eHow many held items do you want to list?"), value -> {
      if(!value.matches("[0-9]{1,4}")) throw new IllegalArgumentException("Enter a whole number from 1 to 2304.");
      final int count=Integer.parseInt(value);
      // The count must be 1 to 2304; for example, 0 passes the digit pattern but is rejected here.
      if(count < 1 || count > 2304) throw new IllegalArgumentException("Quantity must be between 1 and 2304.");
      // The price prompt opens only after a valid count. Money.parse turns the typed text into the
      // whole-number amount that listConfirm checks.
      this.plugin.inputs.request(p, this.text(p, "input.market-price", "&eEnter the total price for all {quantity} items:", "quantity", String.valueOf(count)), priceText -> this.listConfirm(p, sample, count, Money.parse(priceText)));
    });
  }

  /**
   * Checks rights and price again, then shows the preview with a 30-second expiry that
   * create-listing enforces.
   */
  private void listConfirm(final Player p, final ItemStack sample, final int count, final long price)throws Exception{
    this.plugin.requireAction(p, "market.list"); this.plugin.service.allowed(p);
    // A zero or negative price is rejected before any form or menu is shown.
    if(price < 1) throw new IllegalArgumentException("The listing price must be positive.");
    if(this.plugin.bedrock.listConfirm(p, sample, count, price)) return;
    final Menu m=new Menu(p); m.sample=sample; m.quantity=count; m.price=price; m.expires=System.currentTimeMillis() + 30_000L; m.layout="market-create";
    m.title=this.title(p, "menu.list-title", "UniversalShop | Create Listing");
    m.inventory=Bukkit.createInventory(m, 27, m.title); m.inventory.setItem(13, preview(sample, null, this.text(p, "menu.quantity", "&e{quantity} items", "quantity", String.valueOf(count)), this.text(p, "menu.total", "&6Total: {price}", "price", this.plugin.money(price)))); this.button(m, 11, Material.EMERALD, this.text(p, "menu.market-publish", "&aPublish listing"), "create-listing"); this.button(m, 15, Material.REDSTONE, this.text(p, "menu.cancel", "&cCancel"), "marketback"); this.open(p, m);
  }

  void publishListing(final Player p, final ItemStack sample, final int count, final long price)throws Exception{
    // isSimilar ignores stack size, so a smaller or larger held stack of the same item still
    // passes. Only a different item or meta is refused.
    final ItemStack current=p.getItemInHand(); if(current == null || !current.isSimilar(sample)) throw new IllegalArgumentException("The held item changed. Create a fresh listing.");
    // After publishing, the player is shown their own listings, newest first, on page 0.
    final String id=this.plugin.service.list(p, count, price); this.plugin.tell(p, this.text(p, "menu.market-listed", "&aListing #{id} published.", "id", id)); this.market(p, "", "newest", true, 0);
  }

  /**
   * Builds the review screen for one listing, read directly from the stored state.
   */
  private void listing(final Player p, final String id)throws Exception{
    final YamlConfiguration state=this.plugin.store.state(); final String path="market." + id; if(!state.contains(path)) throw new IllegalArgumentException("This listing is no longer available.");
    final boolean own=p.getUniqueId().toString().equals(state.getString(path + ".owner")); final Menu m=new Menu(p); m.layout="market-confirm"; m.title=this.title(p, "menu.listing-title", "UniversalShop | Market Confirm");
    m.inventory=Bukkit.createInventory(m, 27, m.title); m.inventory.setItem(13, preview(state.getItemStack(path + ".item"), null, this.text(p, "menu.quantity", "&e{quantity} items", "quantity", String.valueOf(state.getInt(path + ".quantity"))), this.text(p, "menu.total", "&6Total: {price}", "price", this.plugin.money(state.getLong(path + ".price")))));
    // The owner may reclaim at any time. Other players get a buy button only before expiry, so an
    // expired listing offers only cancel.
    if(own || state.getLong(path + ".expires") > System.currentTimeMillis()) this.button(m, 11, Material.EMERALD, own ? this.text(p, "menu.market-reclaim", "&aReclaim items") : this.text(p, "menu.market-buy", "&aBuy for {price}", "price", this.plugin.money(state.getLong(path + ".price"))), (own ? "cancel-listing:" : "buy-listing:") + id);
    this.button(m, 15, Material.REDSTONE, this.text(p, "menu.cancel", "&cCancel"), "marketback"); this.open(p, m);
  }

  /**
   * Runs at HIGHEST priority even on events already cancelled, so clicks inside these menus are
   * always cancelled here.
   */
  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
  public void click(final InventoryClickEvent e){
    final Inventory top=e.getView().getTopInventory();
    // Only inventories held by a Menu are handled; every other inventory is left alone.
    if(!(top.getHolder() instanceof Menu)) return;
    // Cancelled before any slot check, so clicks in the player's own inventory below the menu are
    // blocked as well.
    e.setCancelled(true);
    if(!(e.getWhoClicked() instanceof Player)) return;
    final Player p=(Player)e.getWhoClicked(); final Menu m=(Menu)top.getHolder();
    // Raw slots at or above the top inventory size belong to the player's inventory, so they never
    // run actions.
    if(!m.owner.equals(p.getUniqueId()) || e.getRawSlot() < 0 || e.getRawSlot() >= top.getSize()) return;
    final String action=m.actions.get(e.getRawSlot());
    if(action == null) return;
    final ClickType type=e.getClick();
    // Only plain, shift and middle clicks run actions; double clicks, number keys and drops do
    // nothing.
    if(type != ClickType.LEFT && type != ClickType.RIGHT && type != ClickType.SHIFT_LEFT && type != ClickType.SHIFT_RIGHT && type != ClickType.MIDDLE) return;
    final boolean right=e.isRightClick();
    final boolean shift=e.isShiftClick();
    final boolean middle=type == ClickType.MIDDLE;
    // Clearing the actions ensures one click runs at most one action on this menu
    m.actions.clear();
    // The action runs on the next server tick instead of inside the click event.
    Bukkit.getScheduler().runTask(this.plugin, new Runnable(){
      @Override
      public void run(){
        // Nothing happens if the player has left or is now viewing a different menu, so a stale
        // click cannot act on a closed screen.
        if(!p.isOnline() || p.getOpenInventory().getTopInventory().getHolder() != m) return;
        try{
          if(action.equals("close")){ p.closeInventory(); return; }
          // Admin and editor actions skip the general shop access check and rely on the admin
          // rights checked by their targets.
          if(!action.startsWith("admin:") && !action.equals("editor")) ShopMenus.this.plugin.service.allowed(p);
          // The right is checked again when the action runs, since it can change between building
          // the menu and clicking.
          ShopMenus.this.plugin.requireAction(p, ShopMenus.this.policy(m, action));
          if(action.startsWith("admin:")){
            // The action is split on colons into /shop arguments. For example,
            // admin:manage:disable:personal becomes admin, manage, disable and personal.
            ShopMenus.this.plugin.onCommand(p, ShopMenus.this.plugin.getCommand("shop"), "shop", action.split(":"));
            ShopMenus.this.adminPanel(p);
          } else if(action.equals("editor")) ShopMenus.this.plugin.editor.open(p);
          else if(action.startsWith("product:")){ final Product product=ShopMenus.this.plugin.product(action.substring(8));
            // Middle click toggles a favorite only while the personal module is on, then rebuilds
            // the same page. Otherwise shift trades the smaller of the item's stack size and the
            // configured limit for products without commands, and a left click buys. For example,
            // shift-right-click on an item that stacks to 64 opens a sell quote for 64.
            if(middle && ShopMenus.this.plugin.management.enabled("personal")){ ShopMenus.this.plugin.management.personal(p, new String[] { "favorite", product.id }); ShopMenus.this.browse(p, m.filter, m.page); }
            else ShopMenus.this.confirm(p, product, shift && product.commands.isEmpty() ? Math.min(product.item.getMaxStackSize(), ShopMenus.this.plugin.getConfig().getInt("max-transaction-items", 2304)) : 1, !right); }
          else if(action.equals("confirm-basket")){
            // The preview is refused once 30 seconds have passed or after any catalog reload, so a
            // stale total is never charged.
            if(System.currentTimeMillis() > m.expires || m.revision != ShopMenus.this.plugin.catalogRevision()) throw new IllegalArgumentException("This preview expired. Preview again.");
            // The stored basket and total are handed to the service unchanged.
            ShopMenus.this.plugin.service.sellAll(p, m.basket, m.price);
            ShopMenus.this.back(p); }
          else if(action.equals("confirm")){
            // Expiry is checked against the click time, not the time the menu was built.
            if(System.currentTimeMillis() > m.expires) throw new IllegalArgumentException("This quote expired. Open a fresh confirmation.");
            if(ShopMenus.this.plugin.products.get(m.product.id) != m.product) throw new IllegalArgumentException("The catalog changed. Open a fresh quote.");
            // Trades exactly the quantity, direction and price shown on the quote, then returns to
            // the last catalog view.
            ShopMenus.this.plugin.service.trade(p, m.product, m.quantity, m.buying, m.price);
            ShopMenus.this.back(p); }
          else if(action.startsWith("qty:")){ ShopMenus.this.confirm(p, m.product, Integer.parseInt(action.substring(4)), m.buying); }
          else if(action.equals("custom")) ShopMenus.this.customQuantity(p, m.product, m.buying);
          else if(action.equals("maximum")){ final int max=ShopMenus.this.plugin.service.maxQuantity(p, m.product, m.buying); if(max < 1) throw new IllegalArgumentException("No quantity can be traded with your current money, items, stock and quotas."); ShopMenus.this.confirm(p, m.product, max, m.buying); }
          else if(action.equals("switch")) ShopMenus.this.confirm(p, m.product, m.quantity, !m.buying);
          else if(action.equals("prev") || action.equals("next")) ShopMenus.this.browse(p, m.filter, m.page + (action.equals("next") ? 1 : -1));
          else if(action.equals("categories")) ShopMenus.this.categories(p, 0);
          else if(action.equals("catprev") || action.equals("catnext")) ShopMenus.this.categories(p, m.page + (action.equals("catnext") ? 1 : -1));
          else if(action.startsWith("category:")) ShopMenus.this.browse(p, action.substring(9), 0);
          else if(action.equals("deals")) ShopMenus.this.browse(p, "deals", 0);
          else if(action.equals("favorites") || action.equals("recent")) ShopMenus.this.browse(p, "@" + action, 0);
          else if(action.equals("sort")) ShopMenus.this.sorting(p);
          else if(action.startsWith("sort:")) ShopMenus.this.setSort(p, action.substring(5));
          else if(action.equals("market")) ShopMenus.this.market(p, "", "newest", false, 0);
          else if(action.equals("marketback")) ShopMenus.this.marketBack(p);
          else if(action.equals("marketnext") || action.equals("marketprev")) ShopMenus.this.market(p, m.page + (action.equals("marketnext") ? 1 : -1));
          else if(action.equals("marketmine")) ShopMenus.this.market(p, "", "newest", true, 0);
          else if(action.equals("marketexpired")) ShopMenus.this.market(p, "@expired", "newest", true, 0);
          else if(action.equals("marketall")) ShopMenus.this.market(p, "", "newest", false, 0);
          else if(action.equals("marketsearch")) ShopMenus.this.marketSearch(p);
          else if(action.equals("marketsort")) ShopMenus.this.marketSort(p);
          else if(action.equals("notifications")) ShopMenus.this.notifications(p);
          else if(action.equals("claim")) ShopMenus.this.claim(p);
          else if(action.equals("list")) ShopMenus.this.createListing(p);
          else if(action.equals("create-listing")){ if(System.currentTimeMillis() > m.expires) throw new IllegalArgumentException("This preview expired. Create a fresh listing."); ShopMenus.this.publishListing(p, m.sample, m.quantity, m.price); }
          else if(action.startsWith("listing:")) ShopMenus.this.listing(p, action.substring(8));
          else if(action.startsWith("buy-listing:") || action.startsWith("cancel-listing:")){ ShopMenus.this.plugin.service.marketTake(p, action.substring(action.indexOf(':') + 1), action.startsWith("cancel")); ShopMenus.this.plugin.tell(p, ShopMenus.this.text(p, "menu.market-complete", "&aMarket transaction complete.")); ShopMenus.this.marketBack(p); }
          else if(action.equals("sellall")){ p.closeInventory(); ShopMenus.this.plugin.previewSellAll(p); }
          else if(action.equals("search")) ShopMenus.this.search(p);
          else if(action.equals("balance")){ ShopMenus.this.plugin.message(p, "balance", "balance", ShopMenus.this.plugin.money(ShopMenus.this.plugin.service.balance(p))); ShopMenus.this.back(p); }
          else if(action.equals("close")) p.closeInventory();
          else if(action.equals("back")) ShopMenus.this.back(p);
          else ShopMenus.this.browse(p, "", 0);
        } catch(final Exception error){
          // Any exception from an action, including failed right checks and input errors, closes
          // the menu. It is then reported through the plugin's failure handler.
          p.closeInventory();
          ShopMenus.this.plugin.failure(p, error);
        }
      }
    });
  }

  @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = false)
  public void drag(final InventoryDragEvent event){
    // Cancels every drag while one of these menus is open, even a drag over the player's own
    // inventory.
    if(event.getView().getTopInventory().getHolder() instanceof Menu) event.setCancelled(true);
  }
}
