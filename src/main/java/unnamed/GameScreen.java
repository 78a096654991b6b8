/*
 * Runs the field screen. It keeps a shared static world (entity list, float texts, effects, top
 * texts, the player and the tile map) and per-instance state for each layer drawn over it:
 * dialogs, banners, choice menus, cutscenes, screen wipes, the save box, overlays, camera pans,
 * and the shop, store and equip windows. update() first serves an open dialog or choice menu. It
 * then serves any GameState request flag by opening a GameState.menuScreen screen, and only then
 * dispatches on GameState.currentState. draw() mirrors that dispatch and paints the dialog, choice
 * menu and overlay last. Many public methods start an effect whose update step clears
 * GameState.eventRunner.waiting when the effect ends, which lets the script runner go on.
 * sortEntities reorders the entity list by y after each update and assigns the float-text layers
 * that drawWorld relies on.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
   /**
    * Mixed list: update() calls update() on each entry as a DrawableEntity, sortEntities casts
    * each to Entity, and the lookup helpers only consider SceneObject entries. After sortEntities
    * it holds visible entries in ascending y followed by hidden ones, which is also the order
    * drawWorld paints them.
    */
   public static Vector entities = new Vector();
   /**
    * Float texts painted between entities; each one's layer field, written by updateEffectLayer
    * during sortEntities, picks the entity before which drawWorld paints it.
    */
   public static Vector floatTexts = new Vector();
   /**
    * Drawn right after the map and before any entity, so these always sit beneath every entity.
    */
   public static Vector effects = new Vector();
   public static Vector hudItems = new Vector();
   /**
    * Drawn after all entities and float-text layers but before the shake translation is undone, so
    * they shake with the world.
    */
   public static Vector topTexts = new Vector();
   public static PlayerData player;
   public static TileMap map;
   /**
    * Cursor for both the entity update loop in update() and the entity draw loop in drawWorld().
    * Both loops re-read entities.size() on each pass, so an entry appended during a loop is
    * reached in the same pass.
    */
   public static int entityIndex = 0;
   /**
    * Six values in the order written by saveState and startBattle: map id, camera scroll x and y
    * in pixels, player tile x and y, and facing.
    */
   public static int[] savedState;
   /**
    * Picks one of six fixed destinations in enterTown; values outside 1 to 6 only show a dialog.
    */
   public static int townId;
   /**
    * Consumed once by enterScene, which finishes a map change when it finds this set.
    */
   public boolean transitionPending = false;
   /**
    * First wrapped line shown, shared by the dialog and the banner; both show two lines at a time
    * and step it by 2.
    */
   private int lineIndex = 0;
   /**
    * Wrapped lines of the open dialog, null once it closes.
    */
   private String[] dialogLines;
   private int dialogWidth;
   private int dialogHeight;
   private boolean dialogVisible = false;
   /**
    * 0 ignores input and stays open until closed elsewhere, 1 closes on confirm, 2 is a yes/no
    * choice, and 3 closes itself; see updateDialog.
    */
   private int dialogType;
   private boolean dialogYesSelected;
   /**
    * Counts the growth animation: below 6 the box is still growing and no text is drawn. Type-3
    * dialogs keep counting it up to 30 as their lifetime.
    */
   private int dialogAnimStep = 0;
   /**
    * Counts updates once the box is full size; every 20th tick pages the text by two lines.
    */
   private int dialogTick;
   /**
    * Wrapped banner text; set to null after the last page, even when the banner stays visible.
    */
   private String[] bannerLines;
   private boolean bannerVisible;
   /**
    * Optional sliding effect behind the banner text; null when showBanner was given an effect type
    * of 0 or less.
    */
   private BannerEffect banner;
   /**
    * Top of the banner area, taken from the background's y when the banner opens.
    */
   private int bannerY;
   private int bannerStyle;
   /**
    * When true the banner hides after its last page; when false it stays shown with no text until
    * hideBanner.
    */
   private boolean bannerDismissable = false;
   /**
    * Characters revealed per wrapped line in the type-0 scene, derived as 210 /
    * TextMetrics.charWidth.
    */
   private int charsPerLine;
   /**
    * Scroll position saved by moveCamera mode 0 and used as the target by mode 2.
    */
   private int savedScrollX;
   private int savedScrollY;
   private boolean cameraMoving;
   /**
    * -1 while panning, -2 while returning to the saved position, a positive count while holding at
    * the target, and 0 on the update that ends the pan.
    */
   private int cameraWait;
   /**
    * Pan target in pixels after moveCamera has clamped it.
    */
   private int cameraTargetX;
   private int cameraTargetY;
   /**
    * Signed pixels added to the scroll per update while panning: 4, -4 or 0.
    */
   private int cameraStepX;
   private int cameraStepY;
   /**
    * 0 typed-out text, 1 sprite only, 2 sprite with vertical text columns that slide into view;
    * set by startScene.
    */
   private int sceneType;
   /**
    * Meaning depends on sceneType: characters revealed so far for type 0, the left edge of the
    * revealed region in pixels for type 2.
    */
   private int sceneProgress;
   /**
    * End value for sceneProgress: total characters for type 0, or for type 2 the leftmost reveal
    * position, which is 0 or negative.
    */
   private int sceneEnd;
   /**
    * Top y of the text block for type 0; x of the first, rightmost text column for type 2.
    */
   private int sceneTextPos;
   /**
    * Sprite for scene types 1 and 2, released only when the closing wipe finishes.
    */
   private Sprite sceneSprite;
   /**
    * Shared by the scene and credits text and by the item descriptions on the shop and store
    * detail pages.
    */
   private String[] textLines;
   /**
    * True when no wipe is running; both the state-10 update and draw paths check it first.
    */
   private boolean wipeDone = true;
   private boolean wipeIn;
   /**
    * Height of each black bar drawWipeBars paints from the top and bottom edges; 160 covers the
    * 320-pixel screen and 0 shows all of it.
    */
   private int wipeOffset;
   /**
    * Value 3 makes the end of a covering wipe start the loader; set by setWipeState.
    */
   private int wipeStatus;
   /**
    * Time the credits began; updateCredits ends them after more than 3000 ms.
    */
   private long creditsStartTime;
   private String[] optionLines;
   private String[] headerLines;
   /**
    * Height of the choice menu frame from its wrapped line count; menuY then anchors the frame to
    * the bottom edge.
    */
   private int menuHeight;
   private int menuY;
   /**
    * While true, update() serves only the choice menu after any dialog.
    */
   private boolean menuVisible;
   /**
    * Shared cursor for the choice menu, the status, item and info windows, and the confirm page of
    * the shop and store screens.
    */
   public int menuCursor;
   /**
    * Index into TextMetrics.shakeOffsets, counted down from 7 while shaking.
    */
   private int shakeIndex = 0;
   private boolean shaking;
   public boolean showStars;
   /**
    * Scratch lists refilled on each sort and emptied at its end.
    */
   private Vector visibleBuffer = new Vector();
   private Vector hiddenBuffer = new Vector();
   /**
    * After sortEntities this is the number of visible entities only, which drawWorld uses as the
    * last float-text layer.
    */
   private int entityCount;
   /**
    * Array copy of the visible entities, sorted in place and dropped at the end of each sort.
    */
   private DrawableEntity[] sortBuffer;
   /**
    * Set elsewhere to make updateMoveWait run an action sprite to its end before the script
    * resumes.
    */
   public boolean moveActive = false;
   /**
    * Set elsewhere to make updateCutsceneWait hold the script until no kind-0 object is in state
    * 1.
    */
   public boolean cutsceneActive = false;
   private boolean saveBoxVisible = false;
   /**
    * True from the start of performSave until the box closes, which stops updateSaveBox from
    * saving a second time.
    */
   private boolean saveInProgress;
   /**
    * True once every write has succeeded; switches the box message and starts the closing
    * countdown.
    */
   private boolean saveDone = false;
   /**
    * Counts updates after a successful save before the box is hidden.
    */
   private int saveTimer;
   private Sprite overlaySprite;
   /**
    * 0 fills the screen behind the overlay sprite; other values draw the sprite over the current
    * picture.
    */
   private int overlayMode = 1;
   /**
    * Passed to the overlay sprite's update each step; -1 keeps the overlay until a key is held,
    * any other value until the sprite reports it is finished.
    */
   private int overlayFrame;
   private int overlayX;
   private int overlayY;
   private boolean overlayVisible = false;
   public static Sprite spriteBackdrop;
   public static Sprite spriteMenuFrame;
   public static Sprite spriteTitleBar;
   public static Sprite spriteCornerFrame;
   public static Sprite spriteDialogBox;
   public static Sprite spriteSelectionBar;
   public static Sprite spriteButtonPanel;
   public static Sprite spriteMainPanel;
   public static Sprite spriteBurst;
   public static Sprite spriteFlash;
   public static Sprite spriteSmoke;
   public static Sprite spriteGlow;
   public static Sprite spriteShade;
   public static Sprite spriteRing;
   public static Sprite spriteStar;
   public static Sprite spriteSpark;
   public static Sprite spriteRipple;
   public static Sprite spriteSwirl;
   public static Sprite spriteCloud;
   public static Sprite spriteCurtain;
   public static Sprite spriteArrow;
   public static Sprite spriteCrown;
   public static Sprite spriteBadge;
   public static Image backgroundImage;
   /**
    * Window sprite shared by the status, item and info windows; it is also drawn under the panel
    * in state 37.
    */
   private CharacterSprite windowMenu;
   private CharacterSprite equipScreen;
   /**
    * 1 draws only a fill, 2 the fill plus sceneImage, 3 the fill with six moving lines and the
    * player; any other value draws the normal world.
    */
   public int scenePhase;
   private MenuScreen menuScreen;
   /**
    * Index into player.members of the member shown on the equip and shop screens.
    */
   private int memberIndex;
   /**
    * Cursor into the equip list or into the shop or store list.
    */
   private int listCursor;
   /**
    * Length of the current shop or store list; the cursor wraps within it.
    */
   private int itemCount;
   private Image headPortrait;
   private Image uiFontImage;
   /**
    * Equip ids of the shown member; the equip list cursor wraps within its length.
    */
   private short[] equipIds;
   /**
    * Passed on to the state-34 menu; updateEquipSelect sets it to the chosen list row.
    */
   public int menuTab = 0;
   private PanelView panel;
   /**
    * Read by openPanel; the status window sets 1 for one entry and 0 for another before entering
    * state 37.
    */
   public byte panelMode;
   /**
    * Three panel sprites shared by the shop and the store: list, detail and confirm pages.
    */
   private CharacterSprite[] windowPanels;
   /**
    * 0 list, 1 detail, 2 confirm for both the shop and the store; drawing layers each deeper page
    * over the earlier ones.
    */
   private int subPage;
   /**
    * Id and list type of the chosen row: type 0 for equipList or EquipInfo rows, type 1 for
    * itemList or ItemInfo rows.
    */
   private short selectedItemId;
   private short selectedItemType;
   /**
    * One equipped item name per entry in ResourceRegistry.statNames for the shown member.
    */
   private String[] statLabels;
   /**
    * Vertical shift of the description text; it falls by 2 per update while textScrolling is set.
    */
   private int textLineOffset;
   private boolean textScrolling;
   /**
    * Icon sheet from which pages 1 and 2 cut small 27 or 28 by 13 regions.
    */
   private Image resourceIcon;
   /**
    * 0 builds the buying list from ResourceRegistry.itemIds and later runs the goodshop script;
    * other values use gearIds and the weaponshop script.
    */
   public int shopListMode;
   /**
    * Units to trade on the store detail page, kept from 1 up to 99 when buying or up to the owned
    * count when selling.
    */
   public int quantity;
   public int unitPrice;
   /**
    * Ids on sale, filled by buildShopItemList and read by row in the buying list.
    */
   private short[] shopItemIds;
   /**
    * Ten stars shown on map 26, each moved by its own speed per update; all four arrays are null
    * off that map.
    */
   private static int[] starX;
   private static int[] starY;
   private static int[] starSpeedX;
   private static int[] starSpeedY;
   /**
    * Counts updates on map 26 up to 111 before the stars restart, and chooses which effect sprite
    * pair moves and is drawn.
    */
   private int starTimer;
   public Image sceneImage;
   /**
    * Four effect sprites for map 26: entries 0 and 1 are active while starTimer is below 50,
    * entries 2 and 3 while it is above 60.
    */
   private static Sprite[] fxSprites;
   /**
    * Position of the active map-26 effect pair; each axis shifts 2 pixels per update.
    */
   private int fxCenterX;
   private int fxY;
   private boolean delayActive = false;
   /**
    * Updates left before a script delay ends; the script runner is not stepped while delayActive
    * is set.
    */
   private int delayFrames;
   /**
    * Rises by 20 on each draw in scenePhase 3 and resets to 0 with new line positions after
    * passing 320.
    */
   public int waveOffset;
   public int lineX1;
   public int lineX2;
   public int lineX3;
   public int lineX4;
   public int lineX5;
   public int lineX6;
   /**
    * Set when the item window's load entry opens a yes/no dialog; a yes then releases the world
    * and starts loading.
    */
   private boolean pendingConfirm = false;
   /**
    * -1 none, 1 a warning dialog is open that should be followed by a yes/no, 2 that yes/no is
    * open and a yes returns to state 3.
    */
   private int pendingAction = -1;
   /**
    * Time the current map was entered; draw shows the map name until five seconds later, after
    * which update sets it to -1.
    */
   private long mapTitleTime;
   public static int lastSlot;
   /**
    * Cleared before the entity updates of each pass, so the hint only shows when something sets it
    * again during that pass.
    */
   public boolean chestHintVisible = false;

   static {
      // Default before any save or transition, in the saveState layout: map 26, scroll 96 by 0,
      // player tile 10 by 8, facing 2.
      savedState = new int[]{26, 96, 0, 10, 8, 2};
   }

   public static void collectGarbage() {
      System.gc();
   }

   /**
    * Drops the background, map and player references; callers switch to a loading or earlier state
    * right after, and anything reading map or player before they are assigned again would throw
    * NullPointerException.
    */
   public static void releaseResources() {
      backgroundImage = null;
      map = null;
      player = null;
   }

   /**
    * Chooses the map setup script by id range: below 10 runs mapinit, above 20 runs mapinit2, and
    * 10 to 20 inclusive run mapinit1. Example: map 26 runs mapinit2.
    */
   private static void runMapInit() {
      if(map.mapId < 10) {
         GameState.eventRunner.runScript("mapinit");
      } else if(map.mapId > 20) {
         GameState.eventRunner.runScript("mapinit2");
      } else {
         GameState.eventRunner.runScript("mapinit1");
      }
   }

   /**
    * Runs in state 12. On the first call after transitionPending is set it drops the loading
    * screen's sprite and text, switches to state 10, runs the setup script, and starts a wipe that
    * reveals the map. It then loads or frees the map-26 star effect and starts the map-title
    * timer.
    */
   private void enterScene() {
      if(this.transitionPending) {
         this.transitionPending = false;
         if(MainCanvas.loadingSprite != null) {
            MainCanvas.loadingSprite.release();
            MainCanvas.loadingSprite = null;
            MainCanvas.loadingLines = null;
         }
         GameState.setState(10);
         runMapInit();
         this.resetWipe();
         if(map.mapId == 26) {
            loadFxSprites();
            this.initStars();
         } else {
            releaseFxSprites();
            clearStars();
         }
         this.mapTitleTime = System.currentTimeMillis();
      }

      // The flag was just cleared above, so the runner also steps on the call that finished the
      // transition; while the flag stays set nothing is stepped.
      if(!this.transitionPending) {
         GameState.eventRunner.step();
      }
   }

   // Lazily loads a shared sprite by id
   public static void ensureSprite(int id) {
      // Each case builds its sprite only when the field is still null, so repeated calls keep the
      // first instance; ids with no case do nothing. The id passed in differs from the resource id
      // handed to Sprite: for example id 33 builds Sprite(29).
      switch(id) {
      case 33:
         if(spriteDialogBox == null) {
            spriteDialogBox = new Sprite(29);
         }
         break;
      case 34:
         if(spriteCornerFrame == null) {
            spriteCornerFrame = new Sprite(28);
         }
         break;
      case 40:
         if(spriteMainPanel == null) {
            spriteMainPanel = new Sprite(31);
         }
         break;
      case 41:
         if(spriteTitleBar == null) {
            spriteTitleBar = new Sprite(27);
         }
         break;
      case 42:
         if(spriteMenuFrame == null) {
            spriteMenuFrame = new Sprite(26);
         }
         break;
      case 43:
         if(spriteSelectionBar == null) {
            spriteSelectionBar = new Sprite(32);
         }
         break;
      case 86:
         if(spriteArrow == null) {
            spriteArrow = new Sprite(346);
         }
         break;
      case 87:
         if(spriteBadge == null) {
            spriteBadge = new Sprite(344);
         }
         break;
      case 88:
         if(spriteCrown == null) {
            spriteCrown = new Sprite(345);
         }
         break;
      case 89:
         if(spriteCurtain == null) {
            spriteCurtain = new Sprite(348);
         }
         break;
      case 44:
         if(spriteButtonPanel == null) {
            spriteButtonPanel = new Sprite(30);
         }
         break;
      case 45:
         if(spriteBackdrop == null) {
            spriteBackdrop = new Sprite(25);
         }
         break;
      case 72:
         if(spriteBurst == null) {
            spriteBurst = new Sprite(342);
         }
         break;
      case 73:
         if(spriteFlash == null) {
            spriteFlash = new Sprite(343);
         }
         break;
      case 74:
         if(spriteSmoke == null) {
            spriteSmoke = new Sprite(334);
         }
         break;
      case 75:
         if(spriteShade == null) {
            spriteShade = new Sprite(335);
         }
         break;
      case 76:
         if(spriteRing == null) {
            spriteRing = new Sprite(336);
         }
         break;
      case 77:
         if(spriteStar == null) {
            spriteStar = new Sprite(338);
         }
         break;
      case 78:
         if(spriteSpark == null) {
            spriteSpark = new Sprite(339);
         }
         break;
      case 79:
         if(spriteRipple == null) {
            spriteRipple = new Sprite(337);
         }
         break;
      case 80:
         if(spriteSwirl == null) {
            spriteSwirl = new Sprite(340);
         }
         break;
      case 81:
         if(spriteCloud == null) {
            spriteCloud = new Sprite(341);
         }
         break;
      case 82:
         if(spriteGlow == null) {
            spriteGlow = new Sprite(333);
         }
         break;
      }

   }

   /**
    * Releases and nulls each sprite that ensureSprite can create, so a later ensureSprite call
    * builds a fresh one.
    */
   public static void disposeSprites() {
      if (spriteDialogBox != null) {
         spriteDialogBox.release();
         spriteDialogBox = null;
      }
      if (spriteCornerFrame != null) {
         spriteCornerFrame.release();
         spriteCornerFrame = null;
      }
      if (spriteMainPanel != null) {
         spriteMainPanel.release();
         spriteMainPanel = null;
      }
      if (spriteTitleBar != null) {
         spriteTitleBar.release();
         spriteTitleBar = null;
      }
      if (spriteMenuFrame != null) {
         spriteMenuFrame.release();
         spriteMenuFrame = null;
      }
      if (spriteSelectionBar != null) {
         spriteSelectionBar.release();
         spriteSelectionBar = null;
      }
      if (spriteButtonPanel != null) {
         spriteButtonPanel.release();
         spriteButtonPanel = null;
      }
      if (spriteBackdrop != null) {
         spriteBackdrop.release();
         spriteBackdrop = null;
      }
      if (spriteBurst != null) {
         spriteBurst.release();
         spriteBurst = null;
      }
      if (spriteFlash != null) {
         spriteFlash.release();
         spriteFlash = null;
      }
      if (spriteSmoke != null) {
         spriteSmoke.release();
         spriteSmoke = null;
      }
      if (spriteShade != null) {
         spriteShade.release();
         spriteShade = null;
      }
      if (spriteRing != null) {
         spriteRing.release();
         spriteRing = null;
      }
      if (spriteStar != null) {
         spriteStar.release();
         spriteStar = null;
      }
      if (spriteSpark != null) {
         spriteSpark.release();
         spriteSpark = null;
      }
      if (spriteRipple != null) {
         spriteRipple.release();
         spriteRipple = null;
      }
      if (spriteSwirl != null) {
         spriteSwirl.release();
         spriteSwirl = null;
      }
      if (spriteCloud != null) {
         spriteCloud.release();
         spriteCloud = null;
      }
      if (spriteGlow != null) {
         spriteGlow.release();
         spriteGlow = null;
      }
      if (spriteArrow != null) {
         spriteArrow.release();
         spriteArrow = null;
      }
      if (spriteBadge != null) {
         spriteBadge.release();
         spriteBadge = null;
      }
      if (spriteCrown != null) {
         spriteCrown.release();
         spriteCrown = null;
      }
      if (spriteCurtain != null) {
         spriteCurtain.release();
         spriteCurtain = null;
      }
   }

   /**
    * Advances each loaded shared sprite with update(-1); update() calls this once per pass in
    * state 10 only, so these sprites do not animate in other states.
    */
   private static void updateSprites() {
      if (spriteDialogBox != null) {
         spriteDialogBox.update(-1);
      }
      if (spriteCornerFrame != null) {
         spriteCornerFrame.update(-1);
      }
      if (spriteMainPanel != null) {
         spriteMainPanel.update(-1);
      }
      if (spriteTitleBar != null) {
         spriteTitleBar.update(-1);
      }
      if (spriteMenuFrame != null) {
         spriteMenuFrame.update(-1);
      }
      if (spriteSelectionBar != null) {
         spriteSelectionBar.update(-1);
      }
      if (spriteButtonPanel != null) {
         spriteButtonPanel.update(-1);
      }
      if (spriteBackdrop != null) {
         spriteBackdrop.update(-1);
      }
      if (spriteBurst != null) {
         spriteBurst.update(-1);
      }
      if (spriteFlash != null) {
         spriteFlash.update(-1);
      }
      if (spriteSmoke != null) {
         spriteSmoke.update(-1);
      }
      if (spriteShade != null) {
         spriteShade.update(-1);
      }
      if (spriteRing != null) {
         spriteRing.update(-1);
      }
      if (spriteStar != null) {
         spriteStar.update(-1);
      }
      if (spriteSpark != null) {
         spriteSpark.update(-1);
      }
      if (spriteRipple != null) {
         spriteRipple.update(-1);
      }
      if (spriteSwirl != null) {
         spriteSwirl.update(-1);
      }
      if (spriteCloud != null) {
         spriteCloud.update(-1);
      }
      if (spriteGlow != null) {
         spriteGlow.update(-1);
      }
      if (spriteArrow != null) {
         spriteArrow.update(-1);
      }
      if (spriteBadge != null) {
         spriteBadge.update(-1);
      }
      if (spriteCrown != null) {
         spriteCrown.update(-1);
      }
      if (spriteCurtain != null) {
         spriteCurtain.update(-1);
      }
   }

   public static void applyPlayerEffect(int member, int statIndex, int delta) {
      player.applyEffect(member, statIndex, delta);
   }

   /**
    * Unlike spawnEntity there is no bounds check, no tile blocking and no split of a packed
    * parameter.
    */
   public static void addEntity(int type, int tileX, int tileY, int kind, String text) {
      entities.addElement(SceneObject.create(type, tileX, tileY, kind, text));
   }

   /**
    * Acts only on kind-3 scene objects. Directions 0 and 1 subtract from or add to y, 2 and 3 do
    * the same to x, each by half the player's moveStep, then set state 0; for example moveStep 8
    * moves by 4. Direction 9 copies the player's facing into the marker and sets state 1, and the
    * continue skips the reset to 0. Any other direction leaves position alone and sets state 0.
    */
   public static void nudgeMarkers(int direction) {
      for(int i = 0; i < entities.size(); ++i) {
         if(entities.elementAt(i) instanceof SceneObject) {
            SceneObject marker = (SceneObject)entities.elementAt(i);
            if(marker.kind == 3) {
               switch(direction) {
               case 0:
                  marker.y -= player.moveStep / 2;
                  break;
               case 1:
                  marker.y += player.moveStep / 2;
                  break;
               case 2:
                  marker.x -= player.moveStep / 2;
                  break;
               case 3:
                  marker.x += player.moveStep / 2;
                  break;
               case 9:
                  marker.applyState(player.facing);
                  marker.state = 1;
                  continue;
               }

               marker.state = 0;
            }
         }
      }

   }

   /**
    * With removeAll the player's releaseAll does the work; otherwise each kind-3 object becomes
    * kind 0 with empty text and state 0. Empty text is shorter than 2 characters, so
    * setTilesBlocked will act on those objects afterwards.
    */
   public static void resetMarkers(boolean removeAll) {
      if(removeAll) {
         player.releaseAll();
      } else {
         for(int i = 0; i < entities.size(); ++i) {
            if(entities.elementAt(i) instanceof SceneObject) {
               SceneObject marker = (SceneObject)entities.elementAt(i);
               if(marker.kind == 3) {
                  marker.kind = 0;
                  marker.text = "";
                  marker.state = 0;
               }
            }
         }
      }

   }

   /**
    * The tile arguments must lie within 0 to mapPixelWidth - 1 and 0 to mapPixelHeight - 1, or
    * nothing is spawned. objectKind packs two values: everything from the tens digit up goes to
    * SceneObject.create as an extra parameter and the last digit is the kind; for example 24 gives
    * extra 2 and kind 4.
    */
   public final void spawnEntity(int type, int tileX, int tileY, int objectKind, String objectText) {
      if(tileX >= 0 && tileY >= 0 && tileX < map.mapPixelWidth && tileY < map.mapPixelHeight) {
         int extraParam = objectKind / 10;
         objectKind %= 10;
         SceneObject spawned = SceneObject.create(type, tileX, tileY, objectKind, objectText, extraParam);
         if(objectText.length() < 2) {
            setTilesBlocked(true, spawned);
         }

         entities.addElement(spawned);
         // Extra value 2 with kind 4 pauses the script runner; it resumes only when something
         // later clears waiting.
         if(extraParam == 2 && objectKind == 4) {
            GameState.eventRunner.waiting = true;
         }

      }
   }

   /**
    * Id 0 means the player and offsets the action sprite index by 275; for a scene object the
    * index is used as given. An unknown id changes nothing. The chosen index is the sprite that
    * updateMoveWait advances.
    */
   public final void activateEntity(int entityId, int animId) {
      if(entityId == 0) {
         GameState.canvas.spriteIndex = animId + 275;
         player.activate();
      } else {
         SceneObject obj;
         if((obj = findEntityById(entityId)) != null) {
            GameState.canvas.spriteIndex = animId;
            obj.activate();
         }
      }

   }

   /**
    * findEntityById only returns scene objects, so entries of other types are never changed here.
    */
   public final void setEntityState(int entityId, int newState) {
      Entity entity;
      if((entity = findEntityById(entityId)) != null) {
         entity.state = newState;
      }

   }

   /**
    * Frees the blocked cells while the object still has its position and text, then removes it.
    */
   public final void removeEntity(int entityId) {
      SceneObject obj;
      if((obj = findEntityById(entityId)) != null) {
         setTilesBlocked(false, obj);
         obj.remove();
      }

   }

   public static void setTilesBlocked(boolean blocking, SceneObject obj) {
      // As in spawnEntity, only objects whose text is shorter than 2 characters block tiles, so
      // one that never blocked does not write its empty saved ids over the map.
      if(obj.text.length() >= 2) {
         return;
      }

      for(int tileIndex = 0; tileIndex < obj.savedTiles.length; ++tileIndex) {
         // The saved tiles form a square blocksPerSide by blocksPerSide grid anchored at the object's
         // tile. Index i maps to row i / blocksPerSide and column i % blocksPerSide. Example: with
         // blocksPerSide 2, index 3 is row 1, column 1.
         int blockRow = obj.getTileY() * map.blocksPerSide + tileIndex / map.blocksPerSide;
         int blockCol;
         // An out-of-range cell ends the whole loop, so cells later in index order are left as
         // they are while earlier ones have already changed.
         if((blockCol = obj.getTileX() * map.blocksPerSide + tileIndex % map.blocksPerSide) < 0 || blockCol >= map.blockCols || blockRow < 0 || blockRow >= map.blockRows) {
            return;
         }

         if(blocking) {
            // The original block id is saved before the cell is set to 1 (blocked). Unblocking
            // puts the saved id back.
            obj.savedTiles[tileIndex] = map.blockIds[blockRow][blockCol];
            map.blockIds[blockRow][blockCol] = 1;
         } else {
            map.blockIds[blockRow][blockCol] = obj.savedTiles[tileIndex];
         }
      }

   }

   /**
    * Every scene object whose id matches is marked selected and all others cleared; the player is
    * cleared when at least one matches and set when none does.
    */
   public static void selectEntity(int entityId) {
      boolean found = false;

      for(int i = 0; i < entities.size(); ++i) {
         if(entities.elementAt(i) instanceof SceneObject) {
            SceneObject obj = (SceneObject)entities.elementAt(i);
            if(obj.id == entityId) {
               player.selected = false;
               obj.selected = true;
               found = true;
            } else {
               obj.selected = false;
            }
         }
      }

      if(!found) {
         player.selected = true;
      }

   }

   /**
    * The target uses the same bounds check as spawnEntity; out-of-range targets and unknown ids do
    * nothing.
    */
   public final void moveEntity(int entityId, int tileX, int tileY, int speed) {
      if(tileX >= 0 && tileY >= 0 && tileX < map.mapPixelWidth && tileY < map.mapPixelHeight) {
         SceneObject obj;
         if((obj = findEntityById(entityId)) != null) {
            // A blocking kind-0 object frees its old tiles before moving and blocks the new ones
            // afterwards, so the grid follows the object. Other kinds never touch the grid.
            if(obj.kind == 0) {
               setTilesBlocked(false, obj);
            }

            obj.moveTo(tileX, tileY, speed);
            if(obj.kind == 0) {
               setTilesBlocked(true, obj);
            }
         }

      }
   }

   /**
    * Unlike moveEntity, this never calls setTilesBlocked.
    */
   public final void teleportEntity(int entityId, int tileX, int tileY) {
      if(tileX >= 0 && tileY >= 0 && tileX < map.mapPixelWidth && tileY < map.mapPixelHeight) {
         SceneObject obj;
         if((obj = findEntityById(entityId)) != null) {
            obj.teleport(tileX, tileY);
         }

      }
   }

   /**
    * Remembers the current state and builds the MenuScreen that state 34 updates and draws;
    * updateMenu and drawMenu rely on it having been created here.
    */
   public final void openMenu() {
      GameState.previousState = GameState.currentState;
      this.menuScreen = new MenuScreen();
   }

   private void updateMenu() {
      this.menuScreen.update();
   }

   private void drawMenu(Graphics g) {
      this.menuScreen.draw(g);
   }

   /**
    * Releases the menu and returns to state 10; when player.values[1] is above 6 it then opens
    * menuScreen screen 1 with 27 as the second argument.
    */
   public final void closeMenu() {
      this.menuScreen.release();
      this.menuScreen = null;
      GameState.setState(10);
      if(player.values[1] > 6) {
         GameState.menuScreen.openScreen(1, 27);
      }

   }

   /**
    * Builds window sprite 18 for the nine-entry status window run in state 27.
    */
   public final void openStatusWindow() {
      this.windowMenu = new CharacterSprite((byte)18);
      this.menuCursor = 0;
   }

   /**
    * The cursor wraps over entries 0 to 8. Entries 0, 4 and 6 first require player.values[1] of at
    * least 6, 7 and 14 and otherwise show a type-1 dialog. Entries 1, 5 and 6 switch state but
    * fall through to windowMenu.update(), leaving the window sprite alive because the equip screen
    * and the panel return to state 27 and draw it.
    */
   private void updateStatusWindow() {
      if(!MainCanvas.isJustPressed(4096) && !MainCanvas.isJustPressed(512)) {
         if(!MainCanvas.isJustPressed(2048) && !MainCanvas.isJustPressed(8)) {
            if(!MainCanvas.isJustPressed(32768) && !MainCanvas.isJustPressed(64) && !MainCanvas.isJustPressed(262144) && !MainCanvas.isJustPressed(16384) && !MainCanvas.isJustPressed(128)) {
               if(MainCanvas.isJustPressed(524288)) {
                  this.closeWindow();
                  return;
               }
            } else {
               // Entry 0 closes the window only when player.canEnter() allows it; entry 3 shows
               // the StoryLog message as a dismissable banner and closes the window.
               switch(this.menuCursor) {
               case 0:
                  if(player.values[1] < 6) {
                     this.showDialog("功能尚未开启", 1);
                     return;
                  }

                  if(player.canEnter()) {
                     this.closeWindow();
                  }

                  return;
               case 1:
                  this.listCursor = 0;
                  GameState.setState(13);
                  break;
               case 2:
                  GameState.setState(16);
                  return;
               case 3:
                  this.showBanner(StoryLog.getMessage(), 1, 0, true);
                  this.closeWindow();
                  return;
               case 4:
                  if(player.values[1] < 7) {
                     this.showDialog("功能尚未开启", 1);
                     return;
                  }

                  this.menuTab = 0;
                  GameState.setState(34);
                  return;
               case 5:
                  this.panelMode = 1;
                  GameState.setState(37);
                  break;
               case 6:
                  if(player.values[1] < 14) {
                     this.showDialog("功能尚未开启", 1);
                     return;
                  }

                  this.panelMode = 0;
                  GameState.setState(37);
                  break;
               case 7:
                  GameState.setState(35);
                  return;
               case 8:
                  this.closeWindow();
                  return;
               }
            }
         } else {
            --this.menuCursor;
            if(this.menuCursor < 0) {
               this.menuCursor = 8;
            }
         }
      } else {
         ++this.menuCursor;
         if(this.menuCursor == 9) {
            this.menuCursor = 0;
         }
      }

      this.windowMenu.update();
   }

   /**
    * Also used for state 35, where windowMenu holds the item window, so the world stays visible
    * behind either window.
    */
   private void drawStatusWindow(Graphics g) {
      this.drawWorld(g);
      this.windowMenu.draw(g);
   }

   /**
    * Works with no window open; either way it returns to state 10.
    */
   private void closeWindow() {
      if(this.windowMenu != null) {
         this.windowMenu.release();
         this.windowMenu = null;
      }

      GameState.setState(10);
   }

   /**
    * Starts a small 83 by 22 box that updateDialog grows; text is wrapped to 162 pixels, which
    * fits the final 178-pixel box with its 8-pixel margins. The yes option starts selected for
    * type 2.
    */
   public final void showDialog(String text, int type) {
      this.dialogLines = null;
      this.lineIndex = 0;
      this.dialogAnimStep = 0;
      this.dialogTick = 0;
      this.dialogType = type;
      this.dialogLines = GameUtil.wrapText(TextMetrics.font, text, 162);
      this.dialogWidth = 83;
      this.dialogHeight = 22;
      this.dialogYesSelected = true;
      this.dialogVisible = true;
   }

   private void drawDialog(Graphics g) {
      // Centres the box: subtraction binds tighter than the shift, so this is (240 - width) / 2.
      // At full size 178 by 56 the box sits at x 31, y 132.
      int boxX = 240 - this.dialogWidth >> 1;
      int boxY = 320 - this.dialogHeight >> 1;
      GameUtil.drawFrame(g, boxX, boxY, this.dialogWidth, this.dialogHeight, 0);
      if(this.dialogAnimStep < 6) {
         return;
      }

      int row = 0;

      // Shows at most two lines from lineIndex; the loop condition stops at the end of the array.
      for(int lineNo = this.lineIndex; lineNo < this.lineIndex + 2 && lineNo < this.dialogLines.length; ++row) {
         GameUtil.drawText(g, this.dialogLines[this.lineIndex + row], boxX + 8, boxY + 5 + row * TextMetrics.lineHeight, 0, 16777215, 4330753);
         ++lineNo;
      }

      // The yes and no options share the second text row; the selected one is drawn in the dialog
      // text colour and the other in a second colour.
      if(this.dialogType == 2) {
         if(!this.dialogYesSelected) {
            g.setColor(11184810);
            g.drawString("是", 100, boxY + 5 + TextMetrics.lineHeight, 17);
            g.setColor(16777215);
            g.drawString("否", 140, boxY + 5 + TextMetrics.lineHeight, 17);
         } else {
            g.setColor(16777215);
            g.drawString("是", 100, boxY + 5 + TextMetrics.lineHeight, 17);
            g.setColor(11184810);
            g.drawString("否", 140, boxY + 5 + TextMetrics.lineHeight, 17);
         }
      }

   }

   /**
    * While dialogAnimStep is below 6 the box grows by 16 by 6 pixels per update, reaching 162 by
    * 50 at step 5, then jumps to 178 by 56. From then on, every 20 ticks the text pages forward
    * two lines and wraps back to the top, so long text cycles on its own.
    */
   private void updateDialog() {
      if(this.dialogAnimStep < 6) {
         this.dialogWidth = 82 + 16 * this.dialogAnimStep;
         this.dialogHeight = 20 + 6 * this.dialogAnimStep;
         ++this.dialogAnimStep;
      } else {
         this.dialogWidth = 178;
         this.dialogHeight = 56;
         ++this.dialogTick;
         if(this.dialogTick % 20 == 0) {
            this.lineIndex += 2;
            if(this.lineIndex >= this.dialogLines.length) {
               this.lineIndex = 0;
            }
         }

         if(this.dialogType == 0) {
            return;
         }

         // Type 3 keeps counting dialogAnimStep from 6 to 30, so it closes itself 24 updates after
         // reaching full size.
         if(this.dialogType == 3) {
            ++this.dialogAnimStep;
            if(this.dialogAnimStep == 30) {
               this.closeDialog();
               return;
            }
         } else {
            // Both key groups toggle the choice; with only two options the direction does not
            // matter.
            if(MainCanvas.isJustPressed(16384) || MainCanvas.isJustPressed(128)) {
               this.dialogYesSelected = !this.dialogYesSelected;
               return;
            }

            if(MainCanvas.isJustPressed(8192) || MainCanvas.isJustPressed(32)) {
               this.dialogYesSelected = !this.dialogYesSelected;
               return;
            }

            // closeDialog runs first and may chain a new yes/no when pendingAction is 1, returning
            // before pendingAction is reset. Example: the item window's last entry shows a warning
            // with pendingAction 1; confirming it turns that into 2 and opens a yes/no, and a yes
            // there returns to state 3.
            if(MainCanvas.isJustPressed(32768) || MainCanvas.isJustPressed(262144)) {
               if(this.dialogType == 1) {
                  this.closeDialog();
                  return;
               }

               if(!this.dialogYesSelected) {
                  this.closeDialog();
                  this.pendingConfirm = false;
               } else {
                  this.closeDialog();
                  // A yes with pendingConfirm releases the world and starts a LoadingThread in
                  // state 12 with loadMode 1.
                  if(this.pendingConfirm) {
                     releaseResources();
                     GameState.loadMode = 1;
                     GameState.setState(12);
                     new LoadingThread(0).start();
                  }

                  this.pendingConfirm = false;
                  if(this.pendingAction == 2) {
                     GameState.loadMode = 0;
                     MainCanvas.resetKeys();
                     releaseResources();
                     GameState.setState(3);
                  }
               }

               // Both answers clear pendingAction, so a chain ends with its yes/no.
               this.pendingAction = -1;
            }
         }
      }

   }

   /**
    * Freeing the lines and clearing waiting lets the script go on; a pending action of 1 becomes 2
    * and at once reopens a yes/no dialog, which sets dialogVisible again.
    */
   private void closeDialog() {
      this.dialogLines = null;
      this.dialogVisible = false;
      GameState.eventRunner.waiting = false;
      System.gc();
      if(this.pendingAction == 1) {
         this.pendingAction = 2;
         this.showDialog("是否返回？", 2);
      }

   }

   /**
    * Returns the first scene object in list order with the id, or null; because sortEntities
    * reorders the list, which one comes first can change when ids repeat.
    */
   private static SceneObject findEntityById(int entityId) {
      for(int i = 0; i < entities.size(); ++i) {
         if(entities.elementAt(i) instanceof SceneObject) {
            SceneObject obj = (SceneObject)entities.elementAt(i);
            if(obj.id == entityId) {
               return obj;
            }
         }
      }

      return null;
   }

   /**
    * Id 0 stores lookId as a byte in the first equipped slot of member 0, so values above 127 wrap
    * to negative.
    */
   public final void setPartyMember(int entityId, int lookId) {
      if(entityId == 0) {
         player.members[0].equipped[0] = (byte)lookId;
      } else if(entityId > 0) {
         findEntityById(entityId);
      }

   }

   /**
    * effectType 0 or below shows text only. bannerY is the background's y at call time. Text wraps
    * to 220 pixels and starts at the first line.
    */
   public final void showBanner(String text, int effectType, int style, boolean dismissable) {
      if(effectType > 0) {
         this.banner = new BannerEffect((byte)effectType);
      } else {
         this.banner = null;
      }

      this.bannerStyle = style;
      this.bannerLines = GameUtil.wrapText(TextMetrics.font, text, 220);
      this.lineIndex = 0;
      this.bannerY = GameState.background.y;
      this.bannerVisible = true;
      this.bannerDismissable = dismissable;
   }

   /**
    * The clip is set again after each draw call, so a clip left by the background or the banner
    * effect cannot cut off what follows. While banner.slide is below 110 the effect is drawn that
    * far above bannerY; from 110 on it is placed at 320 - slide.
    */
   private final void drawBanner(Graphics g) {
      g.setClip(0, 0, 240, 320);
      GameState.background.draw(g);
      if(this.banner != null) {
         if(this.banner.slide < 110) {
            this.banner.draw(g, 0, this.bannerY - this.banner.slide, this.bannerStyle);
         } else {
            this.banner.draw(g, 0, 320 - this.banner.slide, this.bannerStyle);
         }
      }

      g.setClip(0, 0, 240, 320);

      // Tiles the wave image across the 240-pixel width at bannerY.
      for(int waveX = 0; waveX < 240; waveX += GameState.waveImage.getWidth()) {
         g.drawImage(GameState.waveImage, waveX, this.bannerY, 0);
      }

      g.setColor(65460);
      g.setClip(0, 0, 240, 320);
      if(this.bannerLines != null) {
         int row = 0;

         for(int lineNo = this.lineIndex; lineNo < this.lineIndex + 2 && lineNo < this.bannerLines.length; ++row) {
            g.drawString(this.bannerLines[this.lineIndex + row], 10, this.bannerY + 5 + row * TextMetrics.lineHeight, 0);
            ++lineNo;
         }
      }

   }

   /**
    * Confirm pages two lines at a time while more lines remain. Example: with 5 lines lineIndex
    * goes 0, 2, 4, and the next confirm ends the banner because 6 is not below 5. Ending frees the
    * text and effect and releases the script.
    */
   private final void updateBanner() {
      if(MainCanvas.isJustPressed(32768) || MainCanvas.isJustPressed(64)) {
         MainCanvas.resetKeys();
         if(this.lineIndex + 2 < this.bannerLines.length) {
            this.lineIndex += 2;
         } else {
            this.bannerVisible = !this.bannerDismissable;
            this.bannerLines = null;
            this.banner = null;
            System.gc();
            GameState.eventRunner.waiting = false;
         }
      }

   }

   /**
    * Hides even a banner that is not dismissable, and releases the script.
    */
   public final void hideBanner() {
      this.bannerVisible = false;
      GameState.eventRunner.waiting = false;
      System.gc();
   }

   /**
    * The return state goes into GameState.previousState and is restored when the scene ends. Type
    * 0 wraps to 210 pixels and centres the block vertically when it fits in 320, otherwise
    * starting at the top. It reveals charsPerLine steps per line, for example 15 with charWidth
    * 14. Type 0 returns before the wipe setup, so it opens without bars. Unknown types also return
    * early and leave the other scene fields as they were.
    */
   public final void startScene(String message, int returnState, int mode, String spriteIdText) {
      GameState.previousState = returnState;
      this.sceneType = mode;
      switch(this.sceneType) {
      case 0:
         this.textLines = GameUtil.wrapText(TextMetrics.font, message, 210);
         int textHeight;
         if((textHeight = this.textLines.length * TextMetrics.lineHeight) <= 320) {
            this.sceneTextPos = (320 - textHeight) / 2;
         } else {
            this.sceneTextPos = 0;
         }

         this.charsPerLine = 210 / TextMetrics.charWidth;
         this.sceneProgress = 0;
         this.sceneEnd = this.charsPerLine * this.textLines.length;
         this.sceneSprite = null;
         return;
      case 1:
         this.textLines = null;
         // Integer.parseInt throws NumberFormatException when spriteIdText is not a decimal
         // number.
         this.sceneSprite = new Sprite(Integer.parseInt(spriteIdText));
         break;
      // For type 2 each wrapped line becomes a vertical column, the first on the right. Example: 3
      // lines with charWidth 16 make a block 48 wide, so the first column is at 240 - 96 - 16 =
      // 128 and the reveal edge runs from 144 down to 0. Text wider than the screen starts at the
      // right edge and ends at 240 minus its width, a negative value, so it scrolls.
      case 2:
         this.textLines = GameUtil.wrapText(TextMetrics.font, message, 240);
         this.sceneSprite = new Sprite(Integer.parseInt(spriteIdText));
         int textWidth;
         if((textWidth = this.textLines.length * TextMetrics.charWidth) <= 240) {
            this.sceneTextPos = 240 - (240 - textWidth) / 2 - TextMetrics.charWidth;
            this.sceneProgress = this.sceneTextPos + TextMetrics.charWidth;
            this.sceneEnd = 0;
         } else {
            this.sceneTextPos = 240 - TextMetrics.charWidth;
            this.sceneProgress = 240;
            this.sceneEnd = 240 - textWidth;
         }
         break;
      default:
         return;
      }

      // Types 1 and 2 start fully covered and open with a wipe.
      this.wipeIn = true;
      this.wipeOffset = 160;
      this.wipeDone = false;
   }

   private void drawScene(Graphics g) {
      GameUtil.fillScreen(0, g);
      int row;
      int pos;
      switch(this.sceneType) {
      case 0:
         g.setClip(0, 0, 240, 320);
         // Lines before the current row show in full, the current row shows sceneProgress %
         // charsPerLine characters, and later rows get a zero-width clip. Example: charsPerLine 15
         // and progress 20 show row 0 in full and 5 characters of row 1.
         row = this.sceneProgress / this.charsPerLine;

         for(int i = 0; i < this.textLines.length; ++i) {
            if(i < row) {
               pos = 240;
            } else if(i == row) {
               pos = this.sceneProgress % this.charsPerLine * TextMetrics.charWidth;
            } else {
               pos = 0;
            }

            g.setClip(15, this.sceneTextPos + i * TextMetrics.lineHeight, pos, TextMetrics.lineHeight);
            GameUtil.drawText(g, this.textLines[i], 15, this.sceneTextPos + i * TextMetrics.lineHeight, 0, 0, 16777215);
         }

         return;
      case 1:
         // Types 1 and 2 confine drawing to the band from y 40 to 280 and centre the sprite at
         // 120, 160.
         g.setClip(0, 40, 240, 240);
         if(this.sceneSprite != null) {
            this.sceneSprite.draw(g, 120, 160);
         }

         if(!this.wipeDone) {
            this.drawWipeBars(g);
            return;
         }
         break;
      case 2:
         g.setClip(0, 40, 240, 240);
         if(this.sceneSprite != null) {
            this.sceneSprite.draw(g, 120, 160);
         }

         // The clip starts at sceneProgress, so text right of it is visible and the revealed area
         // grows leftward as the value falls. The first two branches draw the same fixed text.
         // When sceneEnd is negative and sceneProgress has gone below 0, the columns shift left by
         // that amount, scrolling text wider than the screen.
         if(this.sceneEnd >= 0) {
            g.setClip(this.sceneProgress, 0, 240 - this.sceneProgress, 320);

            for(row = 0; row < this.textLines.length; ++row) {
               for(pos = 0; pos < this.textLines[row].length(); ++pos) {
                  // Characters are drawn one at a time down the column, one line height apart,
                  // starting at y 40.
                  GameUtil.drawText(g, this.textLines[row].substring(pos, pos + 1), this.sceneTextPos - row * TextMetrics.charWidth, 40 + pos * TextMetrics.lineHeight, 0, 0, 16777215);
               }
            }
         } else if(this.sceneProgress >= 0) {
            g.setClip(this.sceneProgress, 0, 240 - this.sceneProgress, 320);

            for(row = 0; row < this.textLines.length; ++row) {
               for(pos = 0; pos < this.textLines[row].length(); ++pos) {
                  GameUtil.drawText(g, this.textLines[row].substring(pos, pos + 1), this.sceneTextPos - row * TextMetrics.charWidth, 40 + pos * TextMetrics.lineHeight, 0, 0, 16777215);
               }
            }
         } else {
            g.setClip(this.sceneProgress, 0, 240 - this.sceneProgress, 320);

            for(row = 0; row < this.textLines.length; ++row) {
               for(pos = 0; pos < this.textLines[row].length(); ++pos) {
                  GameUtil.drawText(g, this.textLines[row].substring(pos, pos + 1), this.sceneTextPos + this.sceneProgress - row * TextMetrics.charWidth, 40 + pos * TextMetrics.lineHeight, 0, 0, 16777215);
               }
            }
         }

         if(!this.wipeDone) {
            this.drawWipeBars(g);
         }
         break;
      default:
      }
   }

   /**
    * One step per update; each type ends by restoring GameState.previousState and clearing the
    * script's waiting flag.
    */
   private void updateScene() {
      switch(this.sceneType) {
      case 0:
         // Reveals one character per update; when the typing row would fall below 320, the block
         // moves up one line height to keep it on screen.
         if(this.sceneProgress < this.sceneEnd) {
            ++this.sceneProgress;
            if(this.sceneProgress / this.charsPerLine * TextMetrics.lineHeight + this.sceneTextPos > 320) {
               this.sceneTextPos -= TextMetrics.lineHeight;
            }
         } else if(MainCanvas.isAnyKeyHeld()) {
            MainCanvas.resetKeys();
            GameState.setState(GameState.previousState);
            GameState.eventRunner.waiting = false;
            this.sceneSprite = null;
            System.gc();
         }
         break;
      case 1:
         // The wipe opens 13 pixels per update: 13 steps take it from 160 below 0, and one more
         // update marks it done. Once open, a held key starts the closing wipe, and the scene ends
         // when the bars cover the screen again.
         this.sceneSprite.update(-1);
         if(!this.wipeDone) {
            if(this.wipeIn) {
               if(this.wipeOffset <= 0) {
                  this.wipeDone = true;
                  MainCanvas.resetKeys();
               } else {
                  this.wipeOffset -= 13;
               }
            } else if(this.wipeOffset >= 160) {
               this.wipeDone = true;
               MainCanvas.resetKeys();
               GameState.setState(GameState.previousState);
               GameState.eventRunner.waiting = false;
               // The sprite is released only here, after the closing wipe.
               this.sceneSprite.release();
               this.sceneSprite = null;
               System.gc();
            } else {
               this.wipeOffset += 13;
            }
         } else if(MainCanvas.isAnyKeyHeld()) {
            MainCanvas.resetKeys();
            this.wipeIn = false;
            this.wipeOffset = 0;
            this.wipeDone = false;
         }
         break;
      case 2:
         this.sceneSprite.update(-1);
         if(!this.wipeDone) {
            if(this.wipeIn) {
               if(this.wipeOffset <= 0) {
                  this.wipeDone = true;
                  MainCanvas.resetKeys();
               } else {
                  this.wipeOffset -= 13;
               }
            } else if(this.wipeOffset >= 160) {
               this.wipeDone = true;
               MainCanvas.resetKeys();
               GameState.setState(GameState.previousState);
               GameState.eventRunner.waiting = false;
               this.sceneSprite.release();
               this.sceneSprite = null;
               System.gc();
            } else {
               this.wipeOffset += 13;
            }
         } else if(this.sceneProgress-- <= this.sceneEnd) {
            this.wipeIn = false;
            this.wipeOffset = 0;
            this.wipeDone = false;
         }
      }

   }

   /**
    * Starts an opening wipe from a fully covered screen.
    */
   private void resetWipe() {
      this.wipeIn = true;
      this.wipeOffset = 160;
      this.wipeDone = false;
   }

   /**
    * Starts a closing wipe from an open screen; updateWipe checks the status when it completes.
    */
   private void setWipeState(int status) {
      this.wipeIn = false;
      this.wipeOffset = 0;
      this.wipeDone = false;
      this.wipeStatus = status;
   }

   /**
    * Returns false when the map is already marked unlocked or unlocking is off. Otherwise, since
    * && binds tighter than ||, progress 8 returns false on any map and progress 7 only on map 14;
    * all other cases return true.
    */
   private static boolean isTileFree(int mapId, int storyProgress) {
      if(GameState.unlocked[mapId] == 0 && GameState.unlockEnabled) {
         if(mapId == 14 && storyProgress == 7 || storyProgress == 8) {
            return false;
         }

         return true;
      }

      return false;
   }

   /**
    * True only when the count of the named item is below 1 and player.getValue(0, id) is below 3
    * for each id from 3 to 11.
    */
   private static boolean lacksLand() {
      if(player.countItem("土地") < 1 && player.getValue(0, 3) < 3 && player.getValue(0, 4) < 3 && player.getValue(0, 5) < 3 && player.getValue(0, 6) < 3 && player.getValue(0, 7) < 3 && player.getValue(0, 8) < 3 && player.getValue(0, 9) < 3 && player.getValue(0, 10) < 3 && player.getValue(0, 11) < 3) {
         return true;
      }

      return false;
   }

   /**
    * Opening wipes shrink the bars 13 pixels per update and closing ones grow them by 13. When an
    * opening wipe completes on one of the listed maps, either the map is marked unlocked, which
    * update() answers by opening menuScreen screen 7, or, when lacksLand holds, pendingReturn is
    * set for the state-10 menu check. Either way the canvas background is then released.
    */
   private final void updateWipe() {
      if(this.wipeIn) {
         if(this.wipeOffset <= 0) {
            this.wipeDone = true;
            MainCanvas.resetKeys();
            int currentMapId = map.mapId;
            int storyProgress = player.values[1];
            if(currentMapId == 7 || currentMapId == 8 || currentMapId == 11 || currentMapId == 13 || currentMapId == 14 || currentMapId == 15 || currentMapId == 16 || currentMapId == 17 || currentMapId == 29) {
               if(isTileFree(currentMapId, storyProgress)) {
                  GameState.unlocked[currentMapId] = 1;
                  GameState.unlockChanged = true;
               } else if(lacksLand()) {
                  GameState.pendingReturn = true;
               }
            }

            if(MainCanvas.background != null) {
               MainCanvas.background.release();
            }
         } else {
            this.wipeOffset -= 13;
         }
      } else if(this.wipeOffset >= 160) {
         this.wipeDone = true;
         MainCanvas.resetKeys();
      } else {
         this.wipeOffset += 13;
      }

      // Only a closing wipe with status 3, as set by startBattle, starts the loader; it runs on
      // the same call that marks the wipe done.
      if(this.wipeDone && !this.wipeIn && this.wipeStatus != 2 && this.wipeStatus == 3) {
         GameState.loadMode = -1;
         GameState.setState(12);
         new LoadingThread(0).start();
      }

   }

   /**
    * Two black bars grow from the top and bottom edges; at 160 each they meet in the middle.
    */
   private void drawWipeBars(Graphics g) {
      g.setGrayScale(0);
      g.setClip(0, 0, 240, 320);
      g.fillRect(0, 0, 240, this.wipeOffset);
      g.fillRect(0, 320 - this.wipeOffset, 240, this.wipeOffset);
   }

   /**
    * Centres the wrapped block vertically; the shift applies after the subtraction, so 4 lines of
    * height 20 start at (320 - 80) >> 1 = 120.
    */
   public final void startCredits(String text, int returnState) {
      GameState.previousState = returnState;
      this.textLines = GameUtil.wrapText(TextMetrics.font, text, 210);
      this.sceneProgress = 320 - this.textLines.length * TextMetrics.lineHeight >> 1;
      this.creditsStartTime = System.currentTimeMillis();
   }

   private void drawCredits(Graphics g) {
      GameUtil.fillScreen(0, g);
      g.setColor(16777215);

      for(int i = 0; i < this.textLines.length; ++i) {
         g.drawString(this.textLines[i], 120, this.sceneProgress + i * TextMetrics.lineHeight, 65);
      }

   }

   /**
    * Ends after more than 3000 ms whatever the input, and releases the script.
    */
   private void updateCredits() {
      if(System.currentTimeMillis() - this.creditsStartTime > 3000L) {
         GameState.eventRunner.waiting = false;
         this.textLines = null;
         GameState.setState(GameState.previousState);
      }

   }

   /**
    * Records the destination in the saveState layout, converting camera tiles to pixels with the
    * current map's tileSize; for example camera tile 2 with tileSize 16 stores 32. It then starts
    * a closing wipe with status 3, so updateWipe starts the loader once the screen is black.
    */
   public final synchronized void startBattle(int mapId, int cameraTileX, int cameraTileY, int playerTileX, int playerTileY, int facing) {
      savedState = new int[]{mapId, cameraTileX * map.tileSize, cameraTileY * map.tileSize, playerTileX, playerTileY, facing};
      MainCanvas.resetKeys();
      this.setWipeState(3);
      GameState.unlockEnabled = true;
   }

   /**
    * Each town id maps to fixed values; for example town 2 goes to map 2 with camera tile 19, 22,
    * player tile 23, 30 and facing 2. After a valid id it calls player.changeItem(0, 2, 1), closes
    * the shop panels and the window, and closeWindow leaves the state at 10. An unknown id only
    * shows a dialog.
    */
   public final synchronized void enterTown() {
      switch(townId) {
      case 1:
         this.startBattle(1, 2, 25, 6, 33, 0);
         break;
      case 2:
         this.startBattle(2, 19, 22, 23, 30, 2);
         break;
      case 3:
         this.startBattle(3, 0, 0, 4, 2, 1);
         break;
      case 4:
         this.startBattle(4, 4, 10, 8, 18, 0);
         break;
      case 5:
         this.startBattle(5, 24, 3, 28, 11, 2);
         break;
      case 6:
         this.startBattle(6, 32, 35, 36, 43, 0);
         break;
      default:
         this.showDialog("尚未记录任何城镇", 1);
         return;
      }

      player.changeItem(0, 2, 1);
      this.closeShop();
      this.closeWindow();
   }

   /**
    * Records the current position in the layout startBattle writes, with the scroll kept in
    * pixels.
    */
   public static void saveState() {
      savedState = new int[]{map.mapId, map.scrollX, map.scrollY, player.tileX(), player.tileY(), player.facing};
   }

   /**
    * Each wrapped line of the options counts as one choice, so an option that wraps takes two
    * cursor positions. The frame is sized to all lines plus 15 pixels and sits against the bottom
    * edge.
    */
   public final void showChoiceMenu(String header, String options) {
      this.headerLines = GameUtil.wrapText(TextMetrics.font, header, 200);
      this.optionLines = GameUtil.wrapText(TextMetrics.font, options, 200);
      this.menuHeight = (this.optionLines.length + this.headerLines.length) * TextMetrics.lineHeight + 15;
      this.menuY = 320 - this.menuHeight;
      this.menuVisible = true;
      this.menuCursor = 0;
   }

   private void drawChoiceMenu(Graphics g) {
      GameUtil.drawFrame(g, 0, this.menuY, 240, this.menuHeight, 0);
      g.setColor(255, 255, 255);

      int i;
      for(i = 0; i < this.headerLines.length; ++i) {
         g.drawString(this.headerLines[i], 20, this.menuY + 8 + i * TextMetrics.lineHeight, 0);
      }

      for(i = 0; i < this.optionLines.length; ++i) {
         if(i != this.menuCursor) {
            g.setColor(255, 255, 255);
         } else {
            g.setColor(16771590);
         }

         g.drawString(this.optionLines[i], 20, this.menuY + 8 + (i + this.headerLines.length) * TextMetrics.lineHeight, 0);
      }

   }

   /**
    * The cursor wraps over the wrapped option lines. Confirm writes the 1-based choice into
    * eventRunner.switches[9], for example 2 for the second line, then hides the menu and lets the
    * script go on.
    */
   private void updateChoiceMenu() {
      if(!MainCanvas.isJustPressed(2048) && !MainCanvas.isJustPressed(8)) {
         if(!MainCanvas.isJustPressed(4096) && !MainCanvas.isJustPressed(512)) {
            if(MainCanvas.isJustPressed(32768) || MainCanvas.isJustPressed(64) || MainCanvas.isJustPressed(262144)) {
               GameState.eventRunner.switches[9] = this.menuCursor + 1;
               this.menuVisible = false;
               GameState.eventRunner.waiting = false;
               this.headerLines = null;
               this.optionLines = null;
            }
         } else {
            ++this.menuCursor;
            if(this.menuCursor >= this.optionLines.length) {
               this.menuCursor = 0;
            }
         }
      } else {
         --this.menuCursor;
         if(this.menuCursor < 0) {
            this.menuCursor = this.optionLines.length - 1;
         }
      }

   }

   /**
    * Entities and events pause while shaking. update() counts shakeIndex down from 7 and ends the
    * shake when it goes below 0, so the shake lasts 8 updates and reads shakeOffsets entries 7
    * down to 0.
    */
   public final void startShake() {
      this.shakeIndex = 7;
      this.shaking = true;
   }

   // Orders visible entities by y and places the hidden ones after them
   public final void sortEntities() {
      // Holds the Vector's own lock for the whole rebuild, so other Vector calls on entities wait
      // until the list is complete again. An empty list returns at once with entityCount 0.
      synchronized(entities) {
         if((this.entityCount = entities.size()) == 0) {
            return;
         }

         for(int i = 0; i < this.entityCount; ++i) {
            // Each visible entry must also be a DrawableEntity, or copyInto into the
            // DrawableEntity array below throws ArrayStoreException.
            Entity entry = (Entity)entities.elementAt(i);
            if(entry.visible) {
               this.visibleBuffer.addElement(entry);
            } else {
               this.hiddenBuffer.addElement(entry);
            }
         }

         // From this point entityCount holds only the visible count, and drawWorld uses it to
         // decide which float-text layers to draw between entities. Hidden entities sit at index
         // entityCount and beyond.
         this.entityCount = this.visibleBuffer.size();
         this.sortBuffer = new DrawableEntity[this.entityCount];
         this.visibleBuffer.copyInto(this.sortBuffer);

         // This is an exchange sort on y, O(n²), done every frame. It is not stable, so two
         // visible entities with equal y can swap draw order between frames.
         for(int j = 0; j < this.sortBuffer.length - 1; ++j) {
            for(int k = j + 1; k < this.sortBuffer.length; ++k) {
               if(this.sortBuffer[j].y > this.sortBuffer[k].y) {
                  DrawableEntity swapped = this.sortBuffer[j];
                  this.sortBuffer[j] = this.sortBuffer[k];
                  this.sortBuffer[k] = swapped;
               }
            }
         }

         entities.removeAllElements();

         for(int sortedIndex = 0; sortedIndex < this.sortBuffer.length; ++sortedIndex) {
            // Each float text gets a layer equal to one plus the index of the first visible
            // entity, in sorted order, whose y is below the text's worldY. The text is then drawn
            // just before that entity. Example: with entity y values 10, 50, 90 and worldY 60, the
            // layer ends as 3.
            updateEffectLayer(sortedIndex + 1, this.sortBuffer[sortedIndex].y);
            entities.addElement(this.sortBuffer[sortedIndex]);
         }

         for(int hiddenIndex = 0; hiddenIndex < this.hiddenBuffer.size(); ++hiddenIndex) {
            entities.addElement(this.hiddenBuffer.elementAt(hiddenIndex));
         }

         this.visibleBuffer.removeAllElements();
         this.hiddenBuffer.removeAllElements();
         this.sortBuffer = null;
      }
   }

   /**
    * Called once per sorted entity in ascending y, so each text keeps the last layer written: the
    * number of visible entities whose y is below its worldY. Texts at or above the first entity
    * get 0 on the first call. Example: entity y values 10, 50, 90 and worldY 60 end at layer 2,
    * drawn before the entity at 90.
    */
   private static void updateEffectLayer(int layerIndex, int entityY) {
      for(int i = 0; i < floatTexts.size(); ++i) {
         FloatText floatText = (FloatText)floatTexts.elementAt(i);
         if(floatText.worldY > entityY) {
            floatText.layer = layerIndex;
         } else if(layerIndex == 1) {
            floatText.layer = layerIndex - 1;
         }
      }

   }

   /**
    * Texts with layer N are drawn just before the entity at index N. Layer entityCount is drawn
    * after all visible entities.
    */
   private static void drawEffectLayer(Graphics g, int layerIndex) {
      // While the canvas is suspended no float text is drawn.
      if(MainCanvas.suspended) {
         return;
      }

      for(int i = 0; i < floatTexts.size(); ++i) {
         FloatText floatText = (FloatText)floatTexts.elementAt(i);
         if(floatText.layer == layerIndex) {
            floatText.draw(g);
         }
      }

   }

   /**
    * Advances the sprite chosen by activateEntity one frame per update. When it finishes, its
    * elapsed count is reset so it can play again. The player then leaves state 4 and kind-0
    * objects leave state 7 for their previous states, and the script resumes.
    */
   private void updateMoveWait() {
      if(!this.moveActive) {
         return;
      }

      GameState.canvas.sprites[GameState.canvas.spriteIndex].update(1);
      if(GameState.canvas.sprites[GameState.canvas.spriteIndex].isFinished()) {
         GameState.canvas.sprites[GameState.canvas.spriteIndex].elapsed = 0;
         if(player.state == 4) {
            player.state = player.prevState;
         }

         for(int i = 0; i < entities.size(); ++i) {
            if(entities.elementAt(i) instanceof SceneObject) {
               SceneObject sceneObject = (SceneObject)entities.elementAt(i);
               if(sceneObject.kind == 0 && sceneObject.state == 7) {
                  sceneObject.state = sceneObject.prevState;
               }
            }
         }

         this.moveActive = false;
         GameState.eventRunner.waiting = false;
      }

   }

   /**
    * Scans kind-0 scene objects and stops at the first in state 1; only when none is left does the
    * script resume.
    */
   private void updateCutsceneWait() {
      if(!this.cutsceneActive) {
         return;
      }

      boolean allStopped = true;

      for(int i = 0; i < entities.size(); ++i) {
         if(entities.elementAt(i) instanceof SceneObject) {
            SceneObject sceneObject = (SceneObject)entities.elementAt(i);
            if(sceneObject.kind == 0 && sceneObject.state == 1) {
               allStopped = false;
               break;
            }
         }
      }

      if(allStopped) {
         this.cutsceneActive = false;
         GameState.eventRunner.waiting = false;
      }

   }

   /**
    * Both waits are checked before the story triggers. The check on player.values[1] == 30 runs
    * the H30 script and moves the value to 31, so it fires once.
    */
   private void updateEvents() {
      this.updateCutsceneWait();
      this.updateMoveWait();
      if(player.values[1] == 30 && player.countItem("\u91d1\u9497") > 0) {
         GameState.eventRunner.runScript("H30");
         player.values[1] = 31;
      }

      if(GameState.pendingFlag) {
         GameState.pendingFlag = false;
         this.showBanner(StoryLog.getMessage(), 1, 0, true);
      }

   }

   public static void clearHudItems() {
      hudItems.removeAllElements();
   }

   public final void showSaveBox() {
      this.saveBoxVisible = true;
   }

   /**
    * The first call runs the whole save synchronously, always into slot 1. saveTimer++ compares
    * the old value, so after a success the box closes on the 22nd following call.
    */
   private void updateSaveBox() {
      // Once saved, the box shows its success message for 20 frames before it closes.
      if(this.saveDone) {
         if(this.saveTimer++ > 20) {
            this.saveTimer = 0;
            this.saveInProgress = false;
            this.saveDone = false;
            this.saveBoxVisible = false;
         }
      } else if(!this.saveInProgress) {
         this.performSave(1);
      }

   }

   /**
    * A 100 by 40 box at 70, 140, centred on the 240-pixel width; the outline is one pixel smaller
    * so it stays inside the fill. Text uses anchor 65, HCENTER | BASELINE, at x 120.
    */
   private void drawSaveBox(Graphics g) {
      g.setClip(70, 140, 100, 40);
      g.setColor(0);
      g.fillRect(70, 140, 100, 40);
      g.setColor(16777215);
      g.drawRect(70, 140, 99, 39);
      if(this.saveDone) {
         g.drawString("保存成功", 120, 165, 65);
      } else {
         g.drawString("正在保存", 120, 165, 65);
      }

   }

   /**
    * State-11 form of the save countdown: it resets the flags after the same 22 calls but leaves
    * saveBoxVisible alone.
    */
   private void updateSaveDone() {
      if(this.saveDone && this.saveTimer++ > 20) {
         this.saveTimer = 0;
         this.saveInProgress = false;
         this.saveDone = false;
      }
   }

   /**
    * The in-progress flag is set and a repaint forced and flushed before the blocking writes, so
    * the box already shows its in-progress text while they run. Player data, map and story log are
    * written in that order.
    */
   private void performSave(int slot) {
      this.saveInProgress = true;
      GameState.canvas.repaint();
      GameState.canvas.serviceRepaints();

      try {
         // A failure at any step leaves saveDone false, closes the box and says the save failed.
         player.saveData(slot);
         map.saveMap(slot);
         StoryLog.save(slot);
         this.saveDone = true;
      } catch(Exception e) {
         this.saveDone = false;
         this.saveInProgress = false;
         this.saveBoxVisible = false;
         this.showDialog("保存失败", 1);
         e.printStackTrace();
      }

   }

   /**
    * bandHeight is the height of the visible band; each black bar gets half of the rest. Example:
    * 200 gives bars of 60 at top and bottom, which drawWorld paints and drawOverlay adds to its y.
    */
   public static void setLetterbox(int bandHeight) {
      if(bandHeight == 0) {
         MainCanvas.screenOffset = 0;
      } else {
         MainCanvas.screenOffset = (320 - bandHeight) / 2;
      }

   }

   /**
    * A new sprite is built on each call.
    */
   public final void showOverlay(int mode, int frame, int spriteId, int x, int y) {
      this.overlaySprite = new Sprite(spriteId);
      this.overlayMode = mode;
      this.overlayFrame = frame;
      this.overlayVisible = true;
      this.overlayX = x;
      this.overlayY = y;
   }

   private final void drawOverlay(Graphics g) {
      if(this.overlayMode == 0) {
         GameUtil.fillScreen(0, g);
      }

      this.overlaySprite.draw(g, this.overlayX, this.overlayY + MainCanvas.screenOffset);
   }

   /**
    * Closing also clears MainCanvas.suspended, which ends the alternating fill in drawWorld and
    * lets float texts draw again.
    */
   private final void updateOverlay() {
      this.overlaySprite.update(this.overlayFrame);
      if(this.overlayFrame == -1 && MainCanvas.isAnyKeyHeld() || this.overlayFrame != -1 && this.overlaySprite.isFinished()) {
         this.overlaySprite.release();
         this.overlaySprite = null;
         MainCanvas.suspended = false;
         this.overlayVisible = false;
         GameState.eventRunner.waiting = false;
      }

   }

   /**
    * Cells are freed before the text changes because setTilesBlocked decides by text length; once
    * the text has 2 or more characters the saved cells could no longer be written back. State 1 is
    * the value updateCutsceneWait waits on for kind-0 objects.
    */
   public final void setEntityText(int entityId, String newText) {
      SceneObject entity;
      if((entity = findEntityById(entityId)) != null) {
         setTilesBlocked(false, entity);
         entity.text = newText;
         entity.state = 1;
      }

   }

   /**
    * The dialog and choice menu come first, then the request flags in fixed order, each opening a
    * menuScreen screen; only when none applies does the state switch run. The shop and equip
    * requests also wait for the banner to close.
    */
   public final void update() {
      if(this.dialogVisible) {
         this.updateDialog();
      } else if(this.menuVisible) {
         this.updateChoiceMenu();
      } else if(GameState.requestBattle) {
         GameState.menuScreen.openScreen(4, 37);
      } else if(GameState.requestMenu) {
         GameState.menuScreen.openScreen(4, GameState.currentState);
      } else if(GameState.unlockChanged) {
         GameState.menuScreen.openScreen(7, GameState.currentState);
      } else if(GameState.requestShop && !this.bannerVisible) {
         GameState.menuScreen.openScreen(9, GameState.currentState);
      } else if(GameState.requestEquip && !this.bannerVisible) {
         GameState.menuScreen.openScreen(10, GameState.currentState);
      } else if(GameState.requestInfo) {
         GameState.menuScreen.openScreen(5, GameState.currentState);
      } else if(GameState.requestHome) {
         GameState.menuScreen.openScreen(11, 10);
      } else if(GameState.requestTown) {
         GameState.menuScreen.openScreen(12, 10);
      } else {
         // The overlay advances alongside whatever the current state does.
         if(this.overlayVisible) {
            this.updateOverlay();
         }

         switch(GameState.currentState) {
         case 10:
            // While a wipe runs, only the wipe and the sort advance; entities, events and the
            // script are frozen.
            if(!this.wipeDone) {
               this.updateWipe();
               this.sortEntities();
               return;
            }

            // Only one of these runs per pass, in this priority order; entity updates and story
            // triggers run only when no save box, camera pan, banner or shake is active.
            if(this.saveBoxVisible) {
               this.updateSaveBox();
            } else if(this.cameraMoving) {
               this.updateCamera();
            } else if(this.bannerVisible) {
               this.updateBanner();
            } else if(!this.shaking) {
               this.updateEvents();
               this.chestHintVisible = false;
               entityIndex = 0;

               while(entityIndex < entities.size()) {
                  ((DrawableEntity)entities.elementAt(entityIndex)).update();
                  ++entityIndex;
               }
            } else {
               --this.shakeIndex;
               if(this.shakeIndex < 0) {
                  this.shakeIndex = 0;
                  this.shaking = false;
                  GameState.eventRunner.waiting = false;
               }
            }

            updateSprites();
            // setDelayFrames(n) holds the script for n + 1 updates: n = 3 counts 2, 1, 0, -1 and
            // ends on the fourth, and the runner first steps again on the update after that.
            if(this.delayActive) {
               --this.delayFrames;
               if(this.delayFrames < 0) {
                  this.delayFrames = 0;
                  this.delayActive = false;
                  GameState.eventRunner.waiting = false;
               }
            } else {
               GameState.eventRunner.step();
            }

            // The title is shown for five seconds from mapTitleTime; -1 means it is off.
            if(this.mapTitleTime != -1L && System.currentTimeMillis() - this.mapTitleTime >= 5000L) {
               this.mapTitleTime = -1L;
            }

            // Sorting after all updates keeps the draw order matched to the y values just
            // computed.
            this.sortEntities();
            if(map.mapId == 26) {
               this.updateStars();
            }

            // The first matching flag picks the screen; with hasSkip the choice depends on whether
            // player.values[1] is above 21.
            if(GameState.inMenu) {
               if(player.hasSkip) {
                  if(player.values[1] > 21) {
                     GameState.menuScreen.openScreen(2, GameState.currentState);
                  } else {
                     GameState.menuScreen.openScreen(0, GameState.currentState);
                  }
               } else if(GameState.requestItem) {
                  GameState.menuScreen.openScreen(0, GameState.currentState);
               } else if(GameState.requestSave) {
                  GameState.menuScreen.openScreen(2, GameState.currentState);
               } else if(GameState.requestLoad) {
                  GameState.menuScreen.openScreen(8, GameState.currentState);
               } else if(GameState.pendingReturn) {
                  GameState.menuScreen.openScreen(3, GameState.currentState);
               }
            }
            break;
         case 11:
            this.updateSaveDone();
            return;
         case 12:
            // enterScene only acts once transitionPending is set; until then this state shows
            // nothing from this class.
            this.enterScene();
            return;
         case 13:
            this.updateEquipSelect();
            return;
         case 14:
            this.updateScene();
            return;
         case 15:
            this.updateCredits();
            return;
         case 16:
            this.updateShop();
            return;
         case 18:
            this.updateStorePage();
            return;
         case 19:
            this.updateStorePage();
            return;
         case 20:
            return;
         case 22:
            return;
         case 23:
            return;
         case 24:
            return;
         case 27:
            this.updateStatusWindow();
            return;
         case 30:
            GameState.menuScreen.updateSplash();
            return;
         // Returns to state 3 after dropping world resources, as a yes to the return dialog does.
         case 31:
            GameState.loadMode = 0;
            MainCanvas.resetKeys();
            releaseResources();
            GameState.setState(3);
            return;
         case 33:
            return;
         case 34:
            this.updateMenu();
            return;
         case 35:
            if(this.saveBoxVisible) {
               this.updateSaveBox();
               return;
            }

            this.updateItemWindow();
            return;
         case 37:
            this.updatePanel();
            return;
         case 38:
            this.updateInfoWindow();
            break;
         case 39:
            return;
         }
      }

   }

   private static void drawFront(Graphics g) {
      GameState.menuScreen.paint(g);
   }

   /**
    * Draws the state's own picture, then the dialog, choice menu and overlay on top in that order,
    * so the overlay covers both.
    */
   public final void draw(Graphics g) {
      switch(GameState.currentState) {
      case 10:
         this.drawWorld(g);
         if(!this.wipeDone) {
            this.drawWipeBars(g);
            break;
         }

         // The name appears only on the listed maps, centred on screen with anchor 65.
         if(this.mapTitleTime != -1L) {
            g.setClip(0, 0, 240, 320);
            switch(map.mapId) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 18:
            case 19:
            case 20:
            case 29:
               GameUtil.drawText(g, map.mapName, 120, 160, 65, 0, 16777215);
            }
         }

         if(this.chestHintVisible) {
            g.setClip(0, 0, 240, 320);
            GameUtil.drawText(g, "按5键开启宝箱", 120, 320 - TextMetrics.lineHeight, 65, 0, 16777215);
         }

         if(this.bannerVisible) {
            this.drawBanner(g);
         }

         if(this.saveBoxVisible) {
            this.drawSaveBox(g);
         }
         break;
      case 13:
         this.drawEquipScreen(g);
         break;
      case 14:
         this.drawScene(g);
         break;
      case 15:
         this.drawCredits(g);
         break;
      case 16:
         this.drawShop(g);
         break;
      case 18:
         this.drawStoreScreen(g);
         break;
      case 19:
         this.drawStoreScreen(g);
         break;
      case 27:
         this.drawStatusWindow(g);
         break;
      case 30:
         GameState.menuScreen.paintSplash(g);
         break;
      case 34:
         this.drawMenu(g);
         break;
      case 35:
         this.drawStatusWindow(g);
         if(this.saveBoxVisible) {
            this.drawSaveBox(g);
         }
         break;
      case 37:
         this.drawPanel(g);
         break;
      case 38:
         this.drawInfoWindow(g);
         break;
      case 39:
         drawFront(g);
      }

      if(this.dialogVisible) {
         this.drawDialog(g);
      }

      if(this.menuVisible) {
         this.drawChoiceMenu(g);
      }

      if(this.overlayVisible) {
         this.drawOverlay(g);
      }

   }

   /**
    * scenePhase values 1 to 3 replace the world picture; any other value draws the world, and even
    * then only when eventRunner.switches[11] is 0.
    */
   public final void drawWorld(Graphics g) {
      switch(this.scenePhase) {
      case 1:
         GameUtil.fillScreen(0, g);
         return;
      case 2:
         GameUtil.fillScreen(0, g);
         g.drawImage(this.sceneImage, 0, 0, 0);
         return;
      case 3:
         GameUtil.fillScreen(0, g);
         g.setColor(16777215);
         // The lines advance on each draw rather than each update; after waveOffset passes 320 it
         // resets and each line gets a new x from GameUtil.randomRange(5, 235).
         if(this.waveOffset > 320) {
            this.waveOffset = 0;
            this.lineX1 = GameUtil.randomRange(5, 235);
            this.lineX2 = GameUtil.randomRange(5, 235);
            this.lineX3 = GameUtil.randomRange(5, 235);
            this.lineX4 = GameUtil.randomRange(5, 235);
            this.lineX5 = GameUtil.randomRange(5, 235);
            this.lineX6 = GameUtil.randomRange(5, 235);
         } else {
            this.waveOffset += 20;
         }

         g.drawLine(this.lineX1, 320 - this.waveOffset, this.lineX1, 320 - this.waveOffset * 2);
         g.drawLine(this.lineX2, 320 - this.waveOffset * 2, this.lineX2, 320 - this.waveOffset * 3);
         g.drawLine(this.lineX3, 320 - this.waveOffset * 2, this.lineX3, 320 - this.waveOffset * 4);
         g.drawLine(this.lineX4, 320 - this.waveOffset - 15, this.lineX4, 320 - this.waveOffset * 2);
         g.drawLine(this.lineX5, 320 - this.waveOffset * 2 - 8, this.lineX5, 320 - this.waveOffset * 3);
         g.drawLine(this.lineX6, 320 - this.waveOffset * 2 - 10, this.lineX6, 320 - this.waveOffset * 4);
         // In this phase the player is updated and drawn here, from inside drawing.
         player.update();
         player.draw(g);
         return;
      default:
         if(GameState.eventRunner.switches[11] == 0) {
            if(this.shaking) {
               // The whole world moves by the same offset on both axes; the translation is undone
               // before the stars and letterbox bars.
               g.translate(TextMetrics.shakeOffsets[this.shakeIndex], TextMetrics.shakeOffsets[this.shakeIndex]);
            }

            if(MainCanvas.suspended) {
               // While suspended the screen is filled before the map, switching between two
               // colours every two frames by GameState.frameCount % 4.
               if(GameState.frameCount % 4L > 1L) {
                  GameUtil.fillScreen(16777215, g);
               } else {
                  GameUtil.fillScreen(16711680, g);
               }
            }

            map.draw(g);

            int i;
            for(i = 0; i < effects.size(); ++i) {
               ((DrawableEntity)effects.elementAt(i)).draw(g);
            }

            entityIndex = 0;

            // Before each of the first entityCount entities the float texts of that index's layer
            // are drawn; hidden entities past entityCount get none.
            while(entityIndex < entities.size()) {
               DrawableEntity entity = (DrawableEntity)entities.elementAt(entityIndex);
               if(entityIndex < this.entityCount) {
                  drawEffectLayer(g, entityIndex);
               }

               entity.draw(g);
               ++entityIndex;
            }

            // The last layer holds the texts below every visible entity.
            drawEffectLayer(g, this.entityCount);
            // A player in state 7 is also drawn here, after the entity list and the float texts.
            if(player.state == 7) {
               player.draw(g);
            }

            // HUD items are fetched but not drawn here
            for(i = 0; i < hudItems.size(); ++i) {
               hudItems.elementAt(i);
            }

            for(i = 0; i < topTexts.size(); ++i) {
               ((FloatText)topTexts.elementAt(i)).draw(g);
            }

            if(this.shaking) {
               g.translate(-TextMetrics.shakeOffsets[this.shakeIndex], -TextMetrics.shakeOffsets[this.shakeIndex]);
            }

            if(this.showStars) {
               drawStarfield(g);
            }

            if(map.mapId == 26) {
               this.drawStars(g);
            }

            // The letterbox bars from setLetterbox are painted last, so nothing in the world
            // covers them.
            g.setClip(0, 0, 240, 320);
            g.setColor(0);
            g.fillRect(0, 0, 240, MainCanvas.screenOffset);
            g.fillRect(0, 320 - MainCanvas.screenOffset, 240, MainCanvas.screenOffset);
         }
      }

   }

   /**
    * Draws ten new random streaks on each call, each running 5 pixels left and 10 down from its
    * start.
    */
   private static void drawStarfield(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(16777215);

      for(int i = 0; i < 10; ++i) {
         int x = GameUtil.randomRange(5, 240);
         int y = GameUtil.randomRange(0, 310);
         g.drawLine(x, y, x - 5, y + 10);
      }

   }

   /**
    * Window sprite 8 drives the seven-entry item window of state 35. Sorting when called outside
    * state 10 puts the world behind the window in draw order.
    */
   public final void openItemWindow() {
      this.windowMenu = new CharacterSprite((byte)8);
      this.menuCursor = 0;
      if(GameState.currentState != 10) {
         this.sortEntities();
      }

   }

   /**
    * The cursor wraps over entries 0 to 6 and reacts to more keys than the status window. Entry 1
    * opens the save box, which state 35 serves before this method on later passes. Entry 2 asks
    * yes/no with pendingConfirm set, and entry 6 starts the two-dialog return chain through
    * pendingAction 1.
    */
   private void updateItemWindow() {
      if(!MainCanvas.isJustPressed(4096) && !MainCanvas.isJustPressed(16384) && !MainCanvas.isJustPressed(128) && !MainCanvas.isJustPressed(512)) {
         if(!MainCanvas.isJustPressed(2048) && !MainCanvas.isJustPressed(8192) && !MainCanvas.isJustPressed(8) && !MainCanvas.isJustPressed(32)) {
            if(!MainCanvas.isJustPressed(32768) && !MainCanvas.isJustPressed(64) && !MainCanvas.isJustPressed(262144)) {
               if(MainCanvas.isJustPressed(524288)) {
                  this.closeWindow();
                  return;
               }
            } else {
               switch(this.menuCursor) {
               case 0:
                  this.closeWindow();
                  return;
               case 1:
                  this.showSaveBox();
                  break;
               case 2:
                  this.showDialog("确定读取进度？", 2);
                  this.pendingConfirm = true;
                  return;
               case 3:
                  GameState.setState(5);
                  return;
               case 4:
                  GameState.setState(6);
                  return;
               case 5:
                  GameState.menuRequested = true;
                  GameState.startStage = 0;
                  GameState.setState(36);
                  return;
               case 6:
                  this.showDialog("该操作会失去尚未保存的进度", 1);
                  this.pendingAction = 1;
                  return;
               }
            }
         } else {
            --this.menuCursor;
            if(this.menuCursor < 0) {
               this.menuCursor = 6;
            }
         }
      } else {
         ++this.menuCursor;
         if(this.menuCursor == 7) {
            this.menuCursor = 0;
         }
      }

      this.windowMenu.update();
   }

   /**
    * Opens on member 0 with the head portrait and the ui font image loaded.
    */
   public final void openEquipScreen() {
      this.equipScreen = new CharacterSprite((byte)12);
      this.memberIndex = 0;
      this.uiFontImage = GameUtil.loadImage("/fight/ui_font.png");
      this.loadHeadImage(this.memberIndex);
   }

   /**
    * The path is /head/ followed by index + 1, for example /head/1 for member 0. The old
    * references are cleared before loading, so the previous image can be collected first.
    */
   private void loadHeadImage(int index) {
      this.headPortrait = null;
      this.equipIds = null;
      StringBuffer buffer = new StringBuffer("/head/");
      buffer.append(index + 1);
      this.headPortrait = GameUtil.loadImage(buffer.toString());
      this.equipIds = player.members[index].getEquipIds();
   }

   /**
    * Walks from start in the given direction, wrapping at both ends, and returns the first
    * unlocked member. The start itself is tested last, so it is returned only when it is the sole
    * unlocked member; -1 means none is unlocked. Example: three members with member 1 locked,
    * start 0 forward gives 2.
    */
   private static int nextPartyIndex(int start, boolean forward) {
      int candidate = start;
      boolean exhausted = false;
      while (!exhausted) {
         if (forward) {
            candidate++;
            if (candidate > player.members.length - 1) {
               candidate = 0;
            }
         } else {
            candidate--;
            if (candidate < 0) {
               candidate = player.members.length - 1;
            }
         }
         if (player.members[candidate].unlocked) {
            return candidate;
         }
         if (candidate == start) {
            exhausted = true;
         }
      }
      return -1;
   }

   /**
    * Member switching only happens with more than one party member and resets the list cursor.
    * Confirm does nothing while player.values[1] is below 7; when the member cannot use the chosen
    * entry, the state-34 menu opens on the tab equal to the cursor.
    */
   private void updateEquipSelect() {
      if(player.getPartySize() > 1) {
         if(!MainCanvas.isJustPressed(16384) && !MainCanvas.isJustPressed(128)) {
            if(MainCanvas.isJustPressed(8192) || MainCanvas.isJustPressed(32)) {
               this.memberIndex = nextPartyIndex(this.memberIndex, false);
               this.loadHeadImage(this.memberIndex);
               this.listCursor = 0;
            }
         } else {
            this.memberIndex = nextPartyIndex(this.memberIndex, true);
            this.loadHeadImage(this.memberIndex);
            this.listCursor = 0;
         }
      }

      if(!MainCanvas.isJustPressed(4096) && !MainCanvas.isJustPressed(512)) {
         if(!MainCanvas.isJustPressed(2048) && !MainCanvas.isJustPressed(8)) {
            if(!MainCanvas.isJustPressed(32768) && !MainCanvas.isJustPressed(64) && !MainCanvas.isJustPressed(262144)) {
               if(MainCanvas.isJustPressed(524288)) {
                  this.closeEquipScreen();
               }
            } else {
               if(player.values[1] < 7) {
                  return;
               }

               if(!player.members[this.memberIndex].canEquip(this.equipIds[this.listCursor])) {
                  this.menuTab = this.listCursor;
                  GameState.setState(34);
                  return;
               }
            }
         } else {
            --this.listCursor;
            if(this.listCursor < 0) {
               this.listCursor = this.equipIds.length - 1;
            }
         }
      } else {
         ++this.listCursor;
         if(this.listCursor > this.equipIds.length - 1) {
            this.listCursor = 0;
         }
      }

   }

   /**
    * Member 2's portrait is cut from x 27 instead of 0. The slice of the ui font image is 26 by 13
    * at x memberIndex * 26.
    */
   private void drawEquipScreen(Graphics g) {
      this.equipScreen.draw(g, 0, 0, this.memberIndex, 0);
      if(this.memberIndex == 2) {
         GameUtil.drawImageRegion(g, this.headPortrait, 22, 21, 27, 0, 80, 170, 0);
      } else {
         GameUtil.drawImageRegion(g, this.headPortrait, 22, 21, 0, 0, 80, 170, 0);
      }

      GameUtil.drawImageRegion(g, this.uiFontImage, 178, 36, this.memberIndex * 26, 0, 26, 13, 0);
      GameState.drawValue(g, player.members[this.memberIndex].level, 197, 61);
      GameState.drawValue(g, player.members[this.memberIndex].stats[StatLookup.statIndex(4)], 197, 84);
      GameState.drawValue(g, player.members[this.memberIndex].stats[StatLookup.statIndex(6)], 197, 114);
      GameState.drawValue(g, player.members[this.memberIndex].power, 197, 144);
      GameState.drawValue(g, player.members[this.memberIndex].stats[StatLookup.statIndex(0)], 208, 188);
      GameState.drawValue(g, player.members[this.memberIndex].stats[StatLookup.statIndex(1)], 208, 207);
      GameState.drawValue(g, player.members[this.memberIndex].stats[StatLookup.statIndex(7)], 208, 226);
      GameState.drawValue(g, player.members[this.memberIndex].stats[StatLookup.statIndex(10)], 208, 245);
      GameState.drawValue(g, player.members[this.memberIndex].stats[StatLookup.statIndex(11)], 208, 266);
      GameState.drawValue(g, player.getTotalValue(), 208, 285);
      int firstRow;
      // Up to four rows show, starting two above the cursor and clamped between 0 and length - 4.
      // Example: 10 entries with the cursor on 9 start at row 6, placing the cursor at y 219 + 27
      // * 3 = 300.
      if((firstRow = this.listCursor - 2) > this.equipIds.length - 4) {
         firstRow = this.equipIds.length - 4;
      }

      if(firstRow < 0) {
         firstRow = 0;
      }

      g.setColor(1669319);
      int cursorY = 219 + 27 * (this.listCursor - firstRow);
      g.fillTriangle(22, cursorY, 22, cursorY - 10, 32, cursorY);

      for(int i = 0; i < 4 && i + firstRow < this.equipIds.length; ++i) {
         if(player.members[this.memberIndex].canEquip(this.equipIds[i + firstRow])) {
            g.setColor(67187);
         } else {
            g.setColor(8847617);
         }

         g.drawString(ResourceRegistry.getHeadName(this.equipIds[i + firstRow]), 32, 219 + 27 * i, 36);
      }

      // Side arrows appear only when switching members is possible.
      if(player.getPartySize() > 1) {
         g.setColor(16776960);
         g.fillTriangle(12, 160, 24, 155, 24, 165);
         g.fillTriangle(228, 160, 216, 155, 216, 165);
      }

   }

   /**
    * Returns to the status window, whose window sprite stayed alive while the equip screen was
    * open.
    */
   private void closeEquipScreen() {
      this.headPortrait = null;
      this.uiFontImage = null;
      this.equipScreen.release();
      this.equipScreen = null;
      this.equipIds = null;
      GameState.setState(27);
   }

   /**
    * PanelView gets the panelMode set by the status window; drawPanel and updatePanel also use
    * windowMenu, which is still alive from the status window.
    */
   public final void openPanel() {
      this.panel = new PanelView(this.panelMode);
   }

   private void drawPanel(Graphics g) {
      this.drawWorld(g);
      this.windowMenu.draw(g);
      this.panel.draw(g);
   }

   private void updatePanel() {
      this.windowMenu.update();
      this.panel.update();
   }

   public final void closePanel() {
      this.panel.release();
      this.panel = null;
      GameState.setState(27);
   }

   /**
    * Three panels for the list, detail and confirm pages. The icon image is read from
    * CharacterSprite.imageCache under key 3 and is not loaded here. The list combines itemList and
    * equipList.
    */
   public final void openShop() {
      this.windowPanels = new CharacterSprite[3];
      this.windowPanels[0] = new CharacterSprite((byte)22);
      this.windowPanels[1] = new CharacterSprite((byte)15);
      this.windowPanels[2] = new CharacterSprite((byte)16);
      this.subPage = 0;
      this.memberIndex = 0;
      this.listCursor = 0;
      this.resourceIcon = (Image)CharacterSprite.imageCache.get(new Integer(3));
      this.loadShopHead(this.memberIndex);
      this.itemCount = player.equipList.size() + player.itemList.size();
   }

   /**
    * Each deeper page is drawn over the earlier ones; case 2 falling into the empty default
    * changes nothing.
    */
   private void drawShop(Graphics g) {
      this.drawWorld(g);
      switch(this.subPage) {
      case 0:
         this.drawShopPage(g, 0);
         return;
      case 1:
         this.drawShopPage(g, 0);
         this.drawShopPage(g, 1);
         return;
      case 2:
         this.drawShopPage(g, 0);
         this.drawShopPage(g, 1);
         this.drawShopPage(g, 2);
      default:
      }
   }

   private void drawShopPage(Graphics g, int page) {
      short itemId;
      int firstRow;
      int row;
      switch(page) {
      case 0:
         this.windowPanels[0].draw(g);
         switch(this.memberIndex) {
         case 0:
            GameUtil.drawImageRegion(g, this.headPortrait, 0, 0, 10, 24, 80, 80, 0);
            break;
         case 1:
            GameUtil.drawImageRegion(g, this.headPortrait, 0, 0, 10, 13, 80, 80, 0);
            break;
         case 2:
            GameUtil.drawImageRegion(g, this.headPortrait, 0, 0, 23, 30, 80, 80, 0);
         }

         g.setClip(0, 0, 240, 320);
         g.setColor(16777215);
         g.drawString(this.statLabels[0], 110, 36, 0);
         g.drawString(this.statLabels[1], 110, 62, 0);
         // The five-row window starts two rows above the cursor, clamped between 0 and itemCount -
         // 5. Example: 12 entries with the cursor on 11 start at row 7.
         if((firstRow = this.listCursor - 2) > this.itemCount - 5) {
            firstRow = this.itemCount - 5;
         }

         if(firstRow < 0) {
            firstRow = 0;
         }

         for(row = 0; row < 5 && row + firstRow < this.itemCount; ++row) {
            if(row + firstRow == this.listCursor) {
               g.setColor(16711680);
            } else {
               g.setColor(67187);
            }

            // Entries below itemList.size() come from itemList, the rest from equipList after
            // subtracting that size; each element is a short pair of id and count. ItemInfo and
            // EquipInfo are built anew for every row on every draw.
            if(row + firstRow < player.itemList.size()) {
               itemId = ((short[])player.itemList.elementAt(row + firstRow))[0];
               ItemInfo itemInfo = new ItemInfo(itemId);
               g.drawString(itemInfo.name, 7, 104 + 24 * row, 0);
               GameState.drawValue(g, itemInfo.sellPrice, 142, 109 + 24 * row);
               GameState.drawValue(g, ((short[])player.itemList.elementAt(row + firstRow))[1], 200, 109 + 24 * row);
            } else {
               itemId = ((short[])player.equipList.elementAt(row + firstRow - player.itemList.size()))[0];
               EquipInfo equipInfo = new EquipInfo(itemId);
               g.drawString(equipInfo.name, 7, 104 + 24 * row, 0);
               GameState.drawValue(g, equipInfo.sellPrice, 142, 109 + 24 * row);
               GameState.drawValue(g, ((short[])player.equipList.elementAt(row + firstRow - player.itemList.size()))[1], 200, 109 + 24 * row);
            }
         }

         if(player.getPartySize() > 1) {
            g.setColor(16776960);
            g.fillTriangle(0, 35, 5, 30, 5, 40);
            g.fillTriangle(80, 35, 75, 30, 75, 40);
         }

         GameState.drawValue(g, player.values[0], 186, 229);
         return;
      case 1:
         this.windowPanels[1].draw(g);
         g.setColor(8847617);
         if(this.selectedItemType == 0) {
            g.drawString(ResourceRegistry.getEquipName(this.selectedItemId), this.windowPanels[1].x + 4, this.windowPanels[1].y + 88, 0);
         } else {
            g.drawString(ResourceRegistry.getItemName(this.selectedItemId), this.windowPanels[1].x + 4, this.windowPanels[1].y + 88, 0);
         }

         GameState.drawValue(g, player.getValue(this.selectedItemType, this.selectedItemId), this.windowPanels[1].x + 50, this.windowPanels[1].y + 114);
         // The description is clipped to a 103 by 232 area and shifted by textLineOffset while it
         // scrolls.
         if(this.textLines != null && this.textLines.length >= 1) {
            g.setColor(16777215);
            firstRow = this.windowPanels[1].x + 87;
            row = this.windowPanels[1].y + 7;
            g.setClip(firstRow, row, 103, 232);

            for(int i = 0; i < this.textLines.length; ++i) {
               g.drawString(this.textLines[i], firstRow, this.textLineOffset + row + i * TextMetrics.lineHeight, 0);
            }

            return;
         }

         return;
      case 2:
         this.windowPanels[2].draw(g);
         if(this.selectedItemType == 0) {
            GameUtil.drawImageRegion(g, this.resourceIcon, this.windowPanels[2].x + 27, this.windowPanels[2].y + 7, 0, 338, 27, 13, 0);
         } else {
            GameUtil.drawImageRegion(g, this.resourceIcon, this.windowPanels[2].x + 27, this.windowPanels[2].y + 7, 28, 338, 27, 13, 0);
         }
      }

   }

   /**
    * Page 0 switches member, moves the cursor, opens the detail page for a non-empty list or
    * closes the shop. Page 1 scrolls long text and moves to the confirm page; page 2 picks between
    * two options and applies the choice.
    */
   private void updateShop() {
      switch(this.subPage) {
      case 0:
         if(player.getPartySize() > 1) {
            if(!MainCanvas.isJustPressed(16384) && !MainCanvas.isJustPressed(128)) {
               if(MainCanvas.isJustPressed(8192) || MainCanvas.isJustPressed(32)) {
                  this.memberIndex = nextPartyIndex(this.memberIndex, false);
                  this.loadShopHead(this.memberIndex);
               }
            } else {
               this.memberIndex = nextPartyIndex(this.memberIndex, true);
               this.loadShopHead(this.memberIndex);
            }
         }

         if(!MainCanvas.isJustPressed(4096) && !MainCanvas.isJustPressed(512)) {
            if(!MainCanvas.isJustPressed(2048) && !MainCanvas.isJustPressed(8)) {
               if(!MainCanvas.isJustPressed(32768) && !MainCanvas.isJustPressed(64) && !MainCanvas.isJustPressed(262144)) {
                  if(MainCanvas.isJustPressed(524288)) {
                     this.closeShop();
                     return;
                  }
                  break;
               }

               if(this.itemCount == 0) {
                  return;
               }

               this.subPage = 1;
               this.refreshShopSelection();
               return;
            }

            --this.listCursor;
            if(this.listCursor < 0) {
               this.listCursor = this.itemCount - 1;
               return;
            }
            break;
         }

         ++this.listCursor;
         if(this.listCursor > this.itemCount - 1) {
            this.listCursor = 0;
            return;
         }
         break;
      case 1:
         // Text rises 2 pixels per update and restarts at half the panel height once its last line
         // has gone above the top.
         if(this.textScrolling) {
            if(this.textLineOffset + this.textLines.length * TextMetrics.lineHeight > 0) {
               this.textLineOffset -= 2;
            } else {
               this.textLineOffset = this.windowPanels[1].height / 2;
            }
         }

         if(!MainCanvas.isJustPressed(32768) && !MainCanvas.isJustPressed(64) && !MainCanvas.isJustPressed(262144)) {
            if(MainCanvas.isJustPressed(524288)) {
               this.subPage = 0;
               return;
            }
            break;
         }

         this.subPage = 2;
         this.menuCursor = 0;
         return;
      case 2:
         this.windowPanels[2].update();
         if(!MainCanvas.isJustPressed(4096) && !MainCanvas.isJustPressed(512)) {
            if(!MainCanvas.isJustPressed(2048) && !MainCanvas.isJustPressed(8)) {
               if(!MainCanvas.isJustPressed(32768) && !MainCanvas.isJustPressed(64) && !MainCanvas.isJustPressed(262144)) {
                  break;
               }

               // For equipList entries (type 0) EquipInfo.equipTo acts on the member, the list is
               // recounted, and the page stays open only while that id is still owned. For
               // itemList entries the checkEquip result picks a message after the member name.
               // Code 3 adds nothing, and any result other than 1 to 5 counts as success and
               // returns to the list.
               if(this.menuCursor == 0) {
                  if(this.selectedItemType == 0) {
                     new EquipInfo(this.selectedItemId).equipTo(player.members[this.memberIndex]);
                     this.itemCount = player.equipList.size() + player.itemList.size();
                     if(player.getValue(0, this.selectedItemId) > 0) {
                        break;
                     }

                     this.subPage = 0;
                     this.listCursor = 0;
                     return;
                  }

                  byte equipResult = player.members[this.memberIndex].checkEquip(this.selectedItemId);
                  StringBuffer message = new StringBuffer().append(player.members[this.memberIndex].memberName);
                  switch(equipResult) {
                  case 1:
                     message.append("不能使用该装备");
                     break;
                  case 2:
                     message.append("等级不足");
                     break;
                  case 3:
                     break;
                  case 4:
                     message.append("属性不足");
                     break;
                  case 5:
                     message.append("未知错误");
                     break;
                  default:
                     message.append("更换装备");
                     this.itemCount = player.equipList.size() + player.itemList.size();
                     this.subPage = 0;
                     this.refreshStatLabels();
                     break;
                  }

                  this.showDialog(message.toString(), 1);
                  return;
               }

               this.subPage = 0;
               break;
            }

            --this.menuCursor;
            if(this.menuCursor < 0) {
               this.menuCursor = 1;
               return;
            }
            break;
         }

         ++this.menuCursor;
         if(this.menuCursor > 1) {
            this.menuCursor = 0;
            return;
         }
      }

   }

   /**
    * Loads the member's portrait by the same path rule as loadHeadImage, then rebuilds the labels.
    */
   private void loadShopHead(int index) {
      this.headPortrait = null;
      this.statLabels = null;
      StringBuffer path = new StringBuffer("/head/");
      path.append(index + 1);
      this.headPortrait = GameUtil.loadImage(path.toString());
      this.refreshStatLabels();
   }

   /**
    * One label per entry in ResourceRegistry.statNames, each the item name of the member's
    * equipSlots entry at that index.
    */
   public final void refreshStatLabels() {
      this.statLabels = new String[ResourceRegistry.statNames.length];

      for(int i = 0; i < this.statLabels.length; ++i) {
         this.statLabels[i] = ResourceRegistry.getItemName(player.members[this.memberIndex].equipSlots[i]);
      }

   }

   /**
    * Maps the cursor over the combined list as drawShopPage does: itemList entries get type 1,
    * equipList entries type 0. The description is wrapped to 103 pixels to match the clip and
    * scrolls when taller than the panel height minus 14, starting half way down.
    */
   private void refreshShopSelection() {
      this.textLines = null;
      if(this.listCursor < player.itemList.size()) {
         this.selectedItemId = ((short[])player.itemList.elementAt(this.listCursor))[0];
         this.selectedItemType = 1;
         ItemInfo itemInfo = new ItemInfo(this.selectedItemId);
         this.textLines = GameUtil.wrapText(TextMetrics.font, itemInfo.description, 103);
      } else {
         this.selectedItemId = ((short[])player.equipList.elementAt(this.listCursor - player.itemList.size()))[0];
         this.selectedItemType = 0;
         EquipInfo equipInfo = new EquipInfo(this.selectedItemId);
         this.textLines = GameUtil.wrapText(TextMetrics.font, equipInfo.description, 103);
      }

      if(this.textLines != null && this.textLines.length * TextMetrics.lineHeight > this.windowPanels[1].height - 14) {
         this.textScrolling = true;
         this.textLineOffset = this.windowPanels[1].height / 2;
      } else {
         this.textScrolling = false;
         this.textLineOffset = 0;
      }

   }

   /**
    * Releases all three panels and returns to the status window state 27.
    */
   private void closeShop() {
      this.headPortrait = null;
      this.statLabels = null;
      this.textLines = null;

      for(int index = 0; index < this.windowPanels.length; ++index) {
         this.windowPanels[index].release();
         this.windowPanels[index] = null;
      }

      this.windowPanels = null;
      GameState.setState(27);
   }

   /**
    * Mode 0 at player.values[1] 33 offers only id 62. Otherwise mode 0 takes itemIds strictly
    * between a minimum and 46, the minimum being 2 before values[1] reaches 22 and 1 after. Other
    * modes take gearIds below 21 or 32. A counting pass sizes the array, then a backward pass
    * fills it from the end, keeping registry order. Example: itemIds 1, 2, 3, 50, 10 with progress
    * 22 or more give 2, 3, 10.
    */
   private void buildShopItemList() {
      if(this.shopListMode == 0) {
         if(player.values[1] == 33) {
            this.shopItemIds = new short[]{62};
            return;
         }

         int goodsCount = 0;
         int minItemId;
         if(player.values[1] < 22) {
            minItemId = 2;
         } else {
            minItemId = 1;
         }

         for(int i = 0; i < ResourceRegistry.itemIds.length; ++i) {
            if(ResourceRegistry.itemIds[i] < 46 && ResourceRegistry.itemIds[i] > minItemId) {
               ++goodsCount;
            }
         }

         this.shopItemIds = new short[goodsCount];

         for(int j = ResourceRegistry.itemIds.length - 1; j >= 0; --j) {
            if(ResourceRegistry.itemIds[j] < 46 && ResourceRegistry.itemIds[j] > minItemId) {
               this.shopItemIds[goodsCount - 1] = ResourceRegistry.itemIds[j];
               --goodsCount;
            }
         }

         return;
      }

      int gearCount = 0;
      int gearIdLimit;
      if(player.values[1] < 22) {
         gearIdLimit = 21;
      } else {
         gearIdLimit = 32;
      }

      for(int k = 0; k < ResourceRegistry.gearIds.length; ++k) {
         if(ResourceRegistry.gearIds[k] < gearIdLimit) {
            ++gearCount;
         }
      }

      this.shopItemIds = new short[gearCount];

      for(int index = ResourceRegistry.gearIds.length - 1; index >= 0; --index) {
         if(ResourceRegistry.gearIds[index] < gearIdLimit) {
            this.shopItemIds[gearCount - 1] = ResourceRegistry.gearIds[index];
            --gearCount;
         }
      }

   }

   /**
    * Saves the current state for the store and the exits, and opens the four-entry window sprite
    * 13.
    */
   public final void openInfoWindow() {
      GameState.previousState = GameState.currentState;
      this.windowMenu = new CharacterSprite((byte)13);
      this.menuCursor = 0;
   }

   private void drawInfoWindow(Graphics g) {
      this.drawWorld(g);
      this.windowMenu.draw(g);
   }

   /**
    * Entries 0 and 1 dispose the window and enter state 18 or 19, which the store screen treats as
    * buying and selling. Entry 2 restores the earlier state and runs goodshop or weaponshop by
    * shopListMode; entry 3 only restores the state. Both release the script.
    */
   private void updateInfoWindow() {
      this.windowMenu.update();
      if(!MainCanvas.isJustPressed(4096) && !MainCanvas.isJustPressed(512)) {
         if(!MainCanvas.isJustPressed(2048) && !MainCanvas.isJustPressed(8)) {
            if(MainCanvas.isJustPressed(32768) || MainCanvas.isJustPressed(64) || MainCanvas.isJustPressed(262144)) {
               switch(this.menuCursor) {
               case 0:
                  this.disposeWindow();
                  GameState.setState(18);
                  return;
               case 1:
                  this.disposeWindow();
                  GameState.setState(19);
                  return;
               case 2:
                  this.disposeWindow();
                  GameState.eventRunner.waiting = false;
                  GameState.setState(GameState.previousState);
                  if(this.shopListMode == 0) {
                     GameState.eventRunner.runScript("goodshop");
                  } else {
                     GameState.eventRunner.runScript("weaponshop");
                  }

                  return;
               case 3:
                  this.disposeWindow();
                  GameState.eventRunner.waiting = false;
                  GameState.setState(GameState.previousState);
                  break;
               }
            }
         } else {
            --this.menuCursor;
            if(this.menuCursor < 0) {
               this.menuCursor = 3;
               return;
            }
         }
      } else {
         ++this.menuCursor;
         if(this.menuCursor > 3) {
            this.menuCursor = 0;
            return;
         }
      }

   }

   /**
    * Unlike closeWindow, this needs windowMenu to be set and leaves the state alone.
    */
   private void disposeWindow() {
      this.windowMenu.release();
      this.windowMenu = null;
   }

   /**
    * Buying lists the registry ids from buildShopItemList; selling lists the combined inventory.
    */
   public final void openStoreScreen(boolean buying) {
      this.windowPanels = new CharacterSprite[3];
      this.windowPanels[0] = new CharacterSprite((byte)14);
      this.windowPanels[1] = new CharacterSprite((byte)15);
      this.windowPanels[2] = new CharacterSprite((byte)16);
      this.subPage = 0;
      this.listCursor = 0;
      this.resourceIcon = (Image)CharacterSprite.imageCache.get(new Integer(3));
      if(buying) {
         this.buildShopItemList();
         this.itemCount = this.shopItemIds.length;
      } else {
         this.itemCount = player.equipList.size() + player.itemList.size();
      }

   }

   private void drawStoreScreen(Graphics g) {
      this.drawWorld(g);
      switch(this.subPage) {
      case 0:
         this.drawStorePage(g, 0);
         return;
      case 1:
         this.drawStorePage(g, 0);
         this.drawStorePage(g, 1);
         return;
      case 2:
         this.drawStorePage(g, 0);
         this.drawStorePage(g, 1);
         this.drawStorePage(g, 2);
      default:
      }
   }

   private void drawStorePage(Graphics g, int page) {
      switch(page) {
      case 0:
         this.windowPanels[0].draw(g);
         int firstRow;
         // Same five-row window rule as the shop list.
         if((firstRow = this.listCursor - 2) > this.itemCount - 5) {
            firstRow = this.itemCount - 5;
         }

         if(firstRow < 0) {
            firstRow = 0;
         }

         for(int row = 0; row < 5 && row + firstRow < this.itemCount; ++row) {
            if(row + firstRow == this.listCursor) {
               g.setColor(16711680);
            } else {
               g.setColor(67187);
            }

            // State 18 lists shopItemIds with buy price and owned count, as EquipInfo in mode 0
            // and ItemInfo otherwise; state 19 lists the inventory with sell prices.
            if(GameState.currentState == 18) {
               if(this.shopListMode == 0) {
                  EquipInfo shopEquip = new EquipInfo(this.shopItemIds[row + firstRow]);
                  g.drawString(shopEquip.name, 7, 104 + 24 * row, 0);
                  GameState.drawValue(g, shopEquip.buyPrice, 142, 109 + 24 * row);
                  GameState.drawValue(g, player.getValue(0, this.shopItemIds[row + firstRow]), 200, 109 + 24 * row);
               } else {
                  ItemInfo shopItem = new ItemInfo(this.shopItemIds[row + firstRow]);
                  g.drawString(shopItem.name, 7, 104 + 24 * row, 0);
                  GameState.drawValue(g, shopItem.buyPrice, 142, 109 + 24 * row);
                  GameState.drawValue(g, player.getValue(1, this.shopItemIds[row + firstRow]), 200, 109 + 24 * row);
               }
            } else {
               if(row + firstRow < player.itemList.size()) {
                  short itemId = ((short[])player.itemList.elementAt(row + firstRow))[0];
                  ItemInfo ownedItem = new ItemInfo(itemId);
                  g.drawString(ownedItem.name, 7, 104 + 24 * row, 0);
                  GameState.drawValue(g, ownedItem.sellPrice, 142, 109 + 24 * row);
                  GameState.drawValue(g, ((short[])player.itemList.elementAt(row + firstRow))[1], 200, 109 + 24 * row);
               } else {
                  short equipId = ((short[])player.equipList.elementAt(row + firstRow - player.itemList.size()))[0];
                  EquipInfo ownedEquip = new EquipInfo(equipId);
                  g.drawString(ownedEquip.name, 7, 104 + 24 * row, 0);
                  GameState.drawValue(g, ownedEquip.sellPrice, 142, 109 + 24 * row);
                  GameState.drawValue(g, ((short[])player.equipList.elementAt(row + firstRow - player.itemList.size()))[1], 200, 109 + 24 * row);
               }
            }
         }

         GameState.drawValue(g, player.values[0], 186, 229);
         return;
      case 1:
         this.windowPanels[1].draw(g);
         g.setColor(8847617);
         if(this.selectedItemType == 0) {
            g.drawString(ResourceRegistry.getEquipName(this.selectedItemId), this.windowPanels[1].x + 4, this.windowPanels[1].y + 88, 0);
         } else {
            g.drawString(ResourceRegistry.getItemName(this.selectedItemId), this.windowPanels[1].x + 4, this.windowPanels[1].y + 88, 0);
         }

         if(GameState.currentState == 18) {
            GameUtil.drawImageRegion(g, this.resourceIcon, this.windowPanels[1].x + 20, this.windowPanels[1].y + 70, 0, 156, 28, 13, 0);
         } else {
            GameUtil.drawImageRegion(g, this.resourceIcon, this.windowPanels[1].x + 20, this.windowPanels[1].y + 70, 28, 156, 27, 13, 0);
         }

         // The total shown is quantity * unitPrice, for example 3 at 50 shows 150.
         GameState.drawValue(g, this.quantity, this.windowPanels[1].x + 40, this.windowPanels[1].y + 116);
         GameState.drawValue(g, this.quantity * this.unitPrice, this.windowPanels[1].x + 50, this.windowPanels[1].y + 137);
         if(this.textLines != null && this.textLines.length >= 1) {
            g.setColor(16777215);
            int textX = this.windowPanels[1].x + 87;
            int textY = this.windowPanels[1].y + 7;
            g.setClip(textX, textY, 103, 232);

            for(int i = 0; i < this.textLines.length; ++i) {
               g.drawString(this.textLines[i], textX, this.textLineOffset + textY + i * TextMetrics.lineHeight, 0);
            }

            return;
         }

         return;
      case 2:
         this.windowPanels[2].draw(g);
         if(GameState.currentState == 18) {
            GameUtil.drawImageRegion(g, this.resourceIcon, this.windowPanels[2].x + 27, this.windowPanels[2].y + 7, 0, 156, 28, 13, 0);
         } else {
            GameUtil.drawImageRegion(g, this.resourceIcon, this.windowPanels[2].x + 27, this.windowPanels[2].y + 7, 28, 156, 27, 13, 0);
         }
      }

   }

   /**
    * Page 0 moves the list or opens the detail page; page 1 scrolls text and changes the quantity;
    * page 2 confirms or cancels the trade.
    */
   private void updateStorePage() {
      switch(this.subPage) {
      case 0:
         if(!MainCanvas.isJustPressed(4096) && !MainCanvas.isJustPressed(512)) {
            if(!MainCanvas.isJustPressed(2048) && !MainCanvas.isJustPressed(8)) {
               if(!MainCanvas.isJustPressed(32768) && !MainCanvas.isJustPressed(64) && !MainCanvas.isJustPressed(262144)) {
                  if(MainCanvas.isJustPressed(524288)) {
                     this.closeStore();
                     return;
                  }
                  break;
               }

               if(this.itemCount == 0) {
                  return;
               }

               this.subPage = 1;
               this.selectStoreItem();
               return;
            }

            --this.listCursor;
            if(this.listCursor < 0) {
               this.listCursor = this.itemCount - 1;
               return;
            }
            break;
         }

         ++this.listCursor;
         if(this.listCursor > this.itemCount - 1) {
            this.listCursor = 0;
            return;
         }
         break;
      case 1:
         if(this.textScrolling) {
            if(this.textLineOffset + this.textLines.length * TextMetrics.lineHeight > 0) {
               this.textLineOffset -= 2;
            } else {
               this.textLineOffset = this.windowPanels[1].height / 2;
            }
         }

         // One key group lowers the quantity, never below 1; the other raises it, capped at 99
         // when buying and at the owned count when selling.
         if(!MainCanvas.isJustPressed(8192) && !MainCanvas.isJustPressed(32)) {
            if(!MainCanvas.isJustPressed(16384) && !MainCanvas.isJustPressed(128)) {
               if(!MainCanvas.isJustPressed(32768) && !MainCanvas.isJustPressed(64) && !MainCanvas.isJustPressed(262144)) {
                  if(MainCanvas.isJustPressed(524288)) {
                     this.subPage = 0;
                     return;
                  }
                  break;
               }

               this.subPage = 2;
               this.menuCursor = 0;
               return;
            }

            ++this.quantity;
            if(GameState.currentState == 18) {
               if(this.quantity > 99) {
                  this.quantity = 99;
                  return;
               }
               break;
            }

            int ownedCount = player.getValue(this.selectedItemType, this.selectedItemId);
            if(this.quantity > ownedCount) {
               this.quantity = ownedCount;
               return;
            }
            break;
         }

         --this.quantity;
         if(this.quantity < 1) {
            this.quantity = 1;
            return;
         }
         break;
      case 2:
         this.windowPanels[2].update();
         if(MainCanvas.isJustPressed(4096) || MainCanvas.isJustPressed(512)) {
            ++this.menuCursor;
            if(this.menuCursor > 1) {
               this.menuCursor = 0;
               return;
            }
         } else if(!MainCanvas.isJustPressed(2048) && !MainCanvas.isJustPressed(8)) {
            if(MainCanvas.isJustPressed(32768) || MainCanvas.isJustPressed(64) || MainCanvas.isJustPressed(262144)) {
               if(this.menuCursor == 0) {
                  // Buying needs player.values[0] to be at least quantity * unitPrice. Otherwise a
                  // dialog opens and requestInfo is set, which update() serves once the dialog has
                  // closed because dialogs come first. Selling adds the total to values[0],
                  // changes the item count, recounts the list and resets the cursor.
                  if(GameState.currentState == 18) {
                     if(player.values[0] < this.quantity * this.unitPrice) {
                        this.showDialog("金钱不足", 1);
                        GameState.requestInfo = true;
                     } else {
                        player.values[0] -= this.quantity * this.unitPrice;
                        player.addItem(this.selectedItemType, this.selectedItemId, this.quantity);
                        this.showDialog("购买成功", 1);
                     }
                  } else {
                     player.values[0] += this.quantity * this.unitPrice;
                     player.changeItem(this.selectedItemType, this.selectedItemId, this.quantity);
                     this.itemCount = player.equipList.size() + player.itemList.size();
                     this.listCursor = 0;
                  }

                  this.subPage = 0;
                  return;
               }

               this.subPage = 0;
            }
         } else {
            --this.menuCursor;
            if(this.menuCursor < 0) {
               this.menuCursor = 1;
               return;
            }
         }
      default:
      }

   }

   /**
    * Fixes the id, type and unit price of the chosen row, using the buy price in state 18 and the
    * sell price otherwise; the quantity starts at 1.
    */
   private void selectStoreItem() {
      this.textLines = null;
      if(GameState.currentState == 18) {
         if(this.shopListMode == 0) {
            this.selectedItemId = this.shopItemIds[this.listCursor];
            this.selectedItemType = 0;
            EquipInfo shopEquip = new EquipInfo(this.selectedItemId);
            this.textLines = GameUtil.wrapText(TextMetrics.font, shopEquip.description, 103);
            this.unitPrice = shopEquip.buyPrice;
         } else {
            this.selectedItemId = this.shopItemIds[this.listCursor];
            this.selectedItemType = 1;
            ItemInfo shopItem = new ItemInfo(this.selectedItemId);
            this.textLines = GameUtil.wrapText(TextMetrics.font, shopItem.description, 103);
            this.unitPrice = shopItem.buyPrice;
         }
      } else if(this.listCursor < player.itemList.size()) {
         this.selectedItemId = ((short[])player.itemList.elementAt(this.listCursor))[0];
         this.selectedItemType = 1;
         ItemInfo ownedItem = new ItemInfo(this.selectedItemId);
         this.textLines = GameUtil.wrapText(TextMetrics.font, ownedItem.description, 103);
         this.unitPrice = ownedItem.sellPrice;
      } else {
         this.selectedItemId = ((short[])player.equipList.elementAt(this.listCursor - player.itemList.size()))[0];
         this.selectedItemType = 0;
         EquipInfo ownedEquip = new EquipInfo(this.selectedItemId);
         this.textLines = GameUtil.wrapText(TextMetrics.font, ownedEquip.description, 103);
         this.unitPrice = ownedEquip.sellPrice;
      }

      if(this.textLines != null && this.textLines.length * TextMetrics.lineHeight > this.windowPanels[1].height - 14) {
         this.textScrolling = true;
         this.textLineOffset = this.windowPanels[1].height / 2;
      } else {
         this.textScrolling = false;
         this.textLineOffset = 0;
      }

      this.quantity = 1;
   }

   /**
    * Releases the panels, returns to the state saved by openInfoWindow and lets the script go on.
    */
   private void closeStore() {
      this.textLines = null;

      for(int index = 0; index < this.windowPanels.length; ++index) {
         this.windowPanels[index].release();
         this.windowPanels[index] = null;
      }

      this.windowPanels = null;
      GameState.eventRunner.waiting = false;
      GameState.setState(GameState.previousState);
   }

   /**
    * The first six stars start at y 45, each in its own 40-pixel slice of the width. The last four
    * start at the right edge moving left, with y still 0 from the new array. Stars 3 and 4 then
    * get random heights.
    */
   private void initStars() {
      clearStars();
      starSpeedX = new int[10];
      starSpeedY = new int[10];
      starX = new int[10];
      starY = new int[10];

      for(int i = 0; i < 6; ++i) {
         starX[i] = GameUtil.randomRange(40 * i, 40 * (i + 1));
         starY[i] = 45;
         starSpeedX[i] = GameUtil.randomRange(-2, 2);
         starSpeedY[i] = GameUtil.randomRange(1, 3);
      }

      for(int j = 6; j < 10; ++j) {
         starX[j] = 240;
         starSpeedX[j] = GameUtil.randomRange(-3, -1);
         starSpeedY[j] = GameUtil.randomRange(0, 2);
      }

      starY[3] = GameUtil.randomRange(45, 120);
      starY[4] = GameUtil.randomRange(160, 195);
      this.fxCenterX = 85;
   }

   /**
    * Moves every star by its speed and restarts the set once starTimer passes 110. It also moves
    * one effect pair: entries 0 and 1 left and down while the timer is below 50, entries 2 and 3
    * right and up above 60; from 50 to 60 neither moves.
    */
   private void updateStars() {
      for(int i = 0; i < starX.length; ++i) {
         starX[i] += starSpeedX[i];
         starY[i] += starSpeedY[i];
      }

      if(this.starTimer > 110) {
         this.initStars();
         this.starTimer = 0;
      } else {
         ++this.starTimer;
      }

      if(this.starTimer < 50) {
         fxSprites[0].update(-1);
         fxSprites[1].update(-1);
         this.fxCenterX -= 2;
         this.fxY += 2;
      } else if(this.starTimer > 60) {
         fxSprites[2].update(-1);
         fxSprites[3].update(-1);
         this.fxCenterX += 2;
         this.fxY -= 2;
      }

   }

   /**
    * Stars are 5 by 5 filled circles; the effect sprites follow the same timer windows as
    * updateStars.
    */
   private void drawStars(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(16777215);

      for(int i = 0; i < starX.length; ++i) {
         g.fillArc(starX[i], starY[i], 5, 5, 0, 360);
      }

      if(this.starTimer < 50) {
         fxSprites[0].draw(g, this.fxCenterX - 15, this.fxY);
         fxSprites[1].draw(g, this.fxCenterX + 15, this.fxY - 15);
      } else if(this.starTimer > 60) {
         fxSprites[2].draw(g, this.fxCenterX - 15, this.fxY);
         fxSprites[3].draw(g, this.fxCenterX + 15, this.fxY - 15);
      }

   }

   private static void clearStars() {
      starSpeedX = null;
      starSpeedY = null;
      starX = null;
      starY = null;
   }

   private static void loadFxSprites() {
      fxSprites = new Sprite[4];
      fxSprites[0] = new Sprite(107);
      fxSprites[1] = new Sprite(108);
      fxSprites[2] = new Sprite(349);
      fxSprites[3] = new Sprite(350);
   }

   /**
    * Drops the references to the four effect sprites; does nothing when none are loaded.
    */
   private static void releaseFxSprites() {
      if(fxSprites != null) {
         for(int i = 0; i < fxSprites.length; ++i) {
            fxSprites[i] = null;
         }

         fxSprites = null;
      }

   }

   public final void setDelayFrames(int frames) {
      this.delayActive = true;
      this.delayFrames = frames;
   }

   /**
    * Codes from the unlock flags of members 1 and 2: 1 only member 2, 2 both, 3 neither, 4 only
    * member 1.
    */
   public static int getPartyState() {
      if(player.members[2].unlocked && !player.members[1].unlocked) {
         return 1;
      } else if(player.members[2].unlocked && player.members[1].unlocked) {
         return 2;
      } else if(!player.members[2].unlocked && !player.members[1].unlocked) {
         return 3;
      } else if(!player.members[2].unlocked && player.members[1].unlocked) {
         return 4;
      }
      return 0;
   }

   /**
    * Fires onTrigger on the first triggered scene object in list order and stops, so at most one
    * fires per call.
    */
   public static void triggerChest() {
      for(int i = 0; i < entities.size(); ++i) {
         if(entities.elementAt(i) instanceof SceneObject) {
            SceneObject sceneObject = (SceneObject)entities.elementAt(i);
            if(sceneObject.triggered) {
               sceneObject.onTrigger();
               return;
            }
         }
      }

   }

   /**
    * Each pan step moves the scroll 4 pixels per axis toward the target and checks the target
    * before moving, so a target not a multiple of 4 away is passed by up to 3. On arrival the
    * camera holds 20 updates before releasing the script, or ends on the next update when
    * returning to the saved position.
    */
   private void updateCamera() {
      if(this.cameraWait > 0) {
         --this.cameraWait;
      } else {
         if(this.cameraWait == 0) {
            this.cameraWait = -1;
            this.cameraMoving = false;
            GameState.eventRunner.waiting = false;
         }

         boolean reachedX = false;
         boolean reachedY = false;
         if(this.cameraStepX > 0) {
            if(map.scrollX < this.cameraTargetX) {
               map.scrollX += this.cameraStepX;
            } else {
               reachedX = true;
            }
         } else if(this.cameraStepX < 0) {
            if(map.scrollX > this.cameraTargetX) {
               map.scrollX += this.cameraStepX;
            } else {
               reachedX = true;
            }
         } else {
            reachedX = true;
         }

         if(this.cameraStepY > 0) {
            if(map.scrollY < this.cameraTargetY) {
               map.scrollY += this.cameraStepY;
            } else {
               reachedY = true;
            }
         } else if(this.cameraStepY < 0) {
            if(map.scrollY > this.cameraTargetY) {
               map.scrollY += this.cameraStepY;
            } else {
               reachedY = true;
            }
         } else {
            reachedY = true;
         }

         if(reachedX && reachedY) {
            if(this.cameraWait == -2) {
               this.cameraWait = 0;
            } else {
               this.cameraWait = 20;
            }
         }

      }
   }

   /**
    * Mode 0 saves the current scroll and pans to a tile, mode 1 pans without saving, and mode 2
    * returns to the saved scroll. The target is kept at least 4 and, on maps larger than the
    * screen, no closer than 4 to the far edge; a map no wider than 240 or no taller than 320 keeps
    * its scroll on that axis. Example: tileSize 16 and tile x 20 on a 640-wide map give 320, under
    * the 396 limit.
    */
   public final void moveCamera(int tileX, int tileY, int moveMode) {
      this.cameraMoving = true;
      this.cameraWait = -1;
      switch(moveMode) {
      case 0:
         this.savedScrollX = map.scrollX;
         this.savedScrollY = map.scrollY;
         this.cameraTargetX = tileX * map.tileSize;
         this.cameraTargetY = tileY * map.tileSize;
         break;
      case 1:
         this.cameraTargetX = tileX * map.tileSize;
         this.cameraTargetY = tileY * map.tileSize;
         break;
      case 2:
         this.cameraWait = -2;
         this.cameraTargetX = this.savedScrollX;
         this.cameraTargetY = this.savedScrollY;
      }

      if(this.cameraTargetX < 4) {
         this.cameraTargetX = 4;
      }

      if(this.cameraTargetY < 4) {
         this.cameraTargetY = 4;
      }

      if(map.mapPixelWidth > 240) {
         if(this.cameraTargetX > map.mapPixelWidth - 240 - 4) {
            this.cameraTargetX = map.mapPixelWidth - 240 - 4;
         }
      } else {
         this.cameraTargetX = map.scrollX;
         this.cameraStepX = 0;
      }

      if(map.mapPixelHeight > 320) {
         if(this.cameraTargetY > map.mapPixelHeight - map.viewHeight - 4) {
            this.cameraTargetY = map.mapPixelHeight - map.viewHeight - 4;
         }
      } else {
         this.cameraTargetY = map.scrollY;
         this.cameraStepY = 0;
      }

      // The step direction is chosen after clamping, so each axis pans toward its own clamped
      // target and an axis already there gets step 0.
      if(this.cameraTargetX > map.scrollX) {
         this.cameraStepX = 4;
      } else if(this.cameraTargetX < map.scrollX) {
         this.cameraStepX = -4;
      } else {
         this.cameraStepX = 0;
      }

      if(this.cameraTargetY > map.scrollY) {
         this.cameraStepY = 4;
      } else if(this.cameraTargetY < map.scrollY) {
         this.cameraStepY = -4;
      } else {
         this.cameraStepY = 0;
      }

   }
}
