/*
 * Drives the in-game menu screens and a growing modal message box from static state shared by the
 * update and draw passes. Screen ids sit on a small stack: openScreen pushes an id or cuts the
 * stack back to it and resets that screen's flags and lists, closeScreen pops, and handleTabs
 * replaces the top when the tab cursor moves. update() handles keys only for currentScreen and
 * sets sub-mode flags such as actionMenuOpen. drawScreen() paints every stacked screen from bottom
 * to top and reads the same flags to choose popups. Several screens wait on dialogResult, which
 * updateMessageBox sets only once the box has finished growing.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMenu {
   /**
    * One shared list object serves every list screen. openScreen and the screen branches reload it
    * with load(mode, ...), so whatever screen last loaded it decides what getSelected() and
    * getItem() return for the others.
    */
   private static ItemList itemList = ItemList.instance;
   /**
    * Tab index last acted on by handleTabs. A tab change is detected by comparing tabCursor[0]
    * with this value. drawCards sets both to the skills tab when it opens the skill screen.
    */
   private static byte lastTab = 0;
   /**
    * Six tab labels whose positions match the cases in handleTabs: 0 to 4 open screens 3, 5, 4, 10
    * and 7, and 5 switches the game to state 7. The static block sizes tabCursor from this array's
    * length.
    */
   public static final String[] tabNames = {"\u5c5e\u6027", "\u88c5\u5907", "\u80cc\u5305", "\u7269\u54c1", "\u6280\u80fd",
         "\u7cfb\u7edf"};
   /**
    * Uses the three-byte cursor layout described at setCursor. The static block builds it with
    * direction flag 0, so its stepping keys are the 131076 and 262152 masks in moveCursor.
    */
   public static byte[] tabCursor;
   /**
    * Set by showMessage and cleared by updateMessageBox when a button or confirm key closes the
    * box. It is public so outside code can tell whether the box is up.
    */
   public static boolean dialogOpen;
   /**
    * Current animated size of the message box. showMessage resets it to 0, and each
    * updateMessageBox call adds 50 until the target size is reached.
    */
   private static int dialogWidth;
   private static int dialogHeight;
   /**
    * Outcome of the last message box. It is 0 while the box is open, 1 for the left button (mask
    * 4096), 2 for the right button (mask 8192), and 3 for the 128 or 16512 masks when a left label
    * exists. Screens 7, 13 and 111 poll it for a value above 0.
    */
   private static int dialogResult;
   /**
    * Final box size, chosen by showMessage from the dialog type. Text and buttons appear only once
    * both current dimensions have reached these values.
    */
   private static int dialogTargetWidth;
   private static int dialogTargetHeight;
   private static String dialogText;
   private static String dialogLeft;
   private static String dialogRight;
   /**
    * Vertical text offset, always 0 or negative. It moves by FontInfo.height + 2 per scroll key
    * and is passed to the wrapped-text drawers as the starting offset.
    */
   private static int dialogScroll;
   /**
    * Total text height returned by the last drawMessageBox call. updateMessageBox compares it with
    * the visible height to decide whether scrolling is allowed, so scrolling reacts to the most
    * recent draw.
    */
   private static int dialogTextHeight;
   /**
    * Type 0 sizes the box from the font height. Types 1 and 4 use 210 by 145, and type 3 uses a
    * near full-screen 238 by 318 box. Type 3 also pushes the text down 25 pixels and ignores the
    * alternate confirm keys, and type 4 draws through Rand.drawWrappedText instead of
    * TextRenderer.
    */
   private static int dialogType;
   /**
    * Panel geometry written only by openPanel and growPanel. X and Y keep the panel centred on the
    * 240 by 320 screen while it grows.
    */
   public static int panelX;
   public static int panelY;
   public static int panelWidth;
   public static int panelHeight;
   public static int panelTargetWidth;
   public static int panelTargetHeight;
   /**
    * Screen stack state. screenStack holds up to 15 ids and stackTop is -1 when it is empty. While
    * the stack is non-empty, currentScreen equals screenStack[stackTop] and previousScreen is the
    * entry below it, or -1 at the bottom.
    */
   private static int previousScreen;
   private static int currentScreen;
   private static int[] screenStack;
   private static int stackTop;
   /**
    * Hero read by most draw methods and the skill and shop logic. setHero, reloadHero and opening
    * screen 7 set it, while other branches call Game.hero directly.
    */
   private static Hero hero;
   private static short[] area;
   /**
    * Cycles 0 to 6, advanced once per update() call.
    */
   private static int tick;
   /**
    * Display strings built by refreshStats. Slots 0 to 9 and 12 are filled, and several hold
    * "value/max" pairs.
    */
   private static String[] statTexts;
   /**
    * Animation state passed to the hero sprite's setAction and paint in drawHero. Element 0 is the
    * frame index handed to paint.
    */
   private static short[] spriteState;
   /**
    * Screen 5 sub-mode in which a replacement item is picked from a list loaded for the chosen
    * equipment slot. While it is set, confirming equips the item, or leaves when the highlighted
    * row is null.
    */
   private static boolean choosingEquipment;
   /**
    * Raised when Game.hero.equipItem returns false, on screen 5 or 10. It shows the level popup
    * until the back mask clears it.
    */
   private static boolean levelTooLow;
   /**
    * Stat arrays shown on the equipment screen. statDiff comes from Hero.copyStats and statCompare
    * from compareStats for the highlighted item. Both fields are replaced by those calls' results
    * each frame, so clearStatDiff zeroes whichever arrays are current.
    */
   private static short[] statDiff;
   private static short[] statCompare;
   /**
    * Screen 4 popup raised when confirm is pressed on an item whose getType() is 1. Only the back
    * mask dismisses it.
    */
   private static boolean cannotUse;
   private static String cannotUseText;
   /**
    * Two-entry action popup used on screens 4 and 10. Index 0 uses or equips the item, and index 1
    * opens the quantity picker, which removes items for half their price in gold.
    */
   private static boolean actionMenuOpen;
   private static int actionIndex;
   /**
    * Quantity picker state. quantity stays between 1 and the selected item's getCount() and is
    * reset to 1 each time the picker opens.
    */
   private static boolean quantityOpen;
   private static int quantity;
   /**
    * Screen 10 confirmation shown when confirm is pressed on an item that Game.hero.isEquipped
    * reports as equipped. Confirming calls unequip.
    */
   private static boolean unequipConfirm;
   private static String unequipText;
   /**
    * Skill screen state. skillCursor holds two positions with direction flag 1. skillIndex mirrors
    * its position once screen 7 updates. skillStep is the number of points invested per frame
    * while confirm is held.
    */
   private static byte[] skillCursor;
   private static int skillIndex;
   private static int skillStep;
   /**
    * Skill screen popup flags, raised together with a showMessage call. Screen 7 skips its input
    * handling while any of them is set and clears all of them once dialogResult turns positive.
    */
   private static boolean skillNotLearned;
   /**
    * Loaded on the first opening of screen 7 and kept afterwards. drawSkills crops it to each
    * progress bar's fill width.
    */
   private static Image skillBarImage;
   /**
    * Card screen state. Cursor positions 0 to 2 are the three slots and 3 is the upgrade button.
    * Each cardSlots entry is a stored item id, or -1 when empty.
    */
   private static byte[] cardCursor;
   private static short[] cardSlots;
   private static boolean notEnoughPoints;
   private static boolean skillMaxed;
   /**
    * Card screen sub-modes. upgradeConfirm shows the yes/no popup, choosingCard shows the card
    * list, and upgrading and cardPlaced run animations that drawCards finishes. slotsFull is true
    * while no slot holds -1.
    */
   private static boolean upgradeConfirm;
   private static boolean choosingCard;
   private static boolean upgrading;
   private static boolean skillLeveledUp;
   private static boolean cardPlaced;
   private static boolean slotsFull;
   /**
    * Recomputed by update whenever all three card slots are filled. drawCards adds it to image ids
    * 1500 and 1510, the upgrade calls Skills.levelUp with it when it lies in 0 to 3, and the skill
    * cursor is set to it after the upgrade animation.
    */
   private static int comboIndex;
   /**
    * Cursor for screen 23, reset to four positions with direction flag 1 when that screen opens.
    */
   private static byte[] extraCursor;
   /**
    * Quest screen state. questTabCursor chooses between the active list (0) and the finished list
    * (1). questEntries holds a title and a body per quest. questList is a paged list in the
    * initList layout, and questIndex is the entry shown in the detail view.
    */
   private static byte[] questTabCursor;
   private static String[][] questEntries;
   private static byte[] questList;
   private static boolean showingQuest;
   private static int questIndex;
   /**
    * A second set of six tab labels with its own cursor, built in the static block with the same
    * cursor layout as tabCursor.
    */
   private static byte[] altTabCursor;
   private static String[] altTabNames;
   /**
    * Stored and returned only through setMenuMode and getMenuMode.
    */
   private static byte menuMode;
   /**
    * Shop kind. 0 loads list mode 9 and puts purchases in the bag, and 1 loads mode 10 and puts
    * them in the store. Other values load no list and buy nothing.
    */
   private static byte shopType;
   /**
    * Shop purchase state. buyCount is kept between 1 and 999 and multiplied by the selected price.
    * notEnoughGold shows a popup until the back mask clears it.
    */
   private static boolean buyOpen;
   private static boolean notEnoughGold;
   private static String notEnoughGoldText;
   private static int buyCount;
   /**
    * Load screen popup flags. Each stays set until the message box returns a positive
    * dialogResult.
    */
   private static boolean noSave;
   private static boolean loadFailed;
   /**
    * Portrait strip loaded by loadImages. portraitFrameWidth is one seventh of the strip width, so
    * the image holds seven frames side by side.
    */
   public static Image portraitImage;
   public static Image barImage;
   public static int portraitFrameWidth;
   public static int portraitHeight;
   /**
    * Save screen state. overwriteConfirm, saveFailed and saveDone track which message is up.
    * slotIndex is 0 or 1 and maps to save numbers 1 and 2. slotNames come from Game.getSlotNames
    * and are compared with Game.UNUSED by reference.
    */
   private static boolean overwriteConfirm;
   private static boolean saveFailed;
   private static boolean saveNotice;
   private static boolean saveDone;
   private static int slotIndex;
   private static String[] slotNames;
   public static boolean menuFlag;

   static {
      // The tab cursor starts on tab 0 with as many positions as there are tab names, and the
      // screen stack starts empty at -1.
      setCursor(tabCursor = new byte[3], tabNames.length, 0);
      dialogType = 0;
      screenStack = new int[15];
      stackTop = -1;
      statTexts = new String[13];
      spriteState = new short[2];
      choosingEquipment = false;
      levelTooLow = false;
      statDiff = new short[12];
      statCompare = new short[12];
      cannotUse = false;
      cannotUseText = "\u4e0d\u80fd\u4f7f\u7528";
      // quantity and buyCount start at 1, the smallest amount their pickers allow.
      quantity = 1;
      unequipConfirm = false;
      unequipText = "\u5df2\u88c5\u5907\u7269\u54c1\uff0c\u662f\u5426\u5378\u8f7d\uff1f";
      skillCursor = new byte[3];
      skillIndex = -1;
      skillStep = 1;
      skillBarImage = null;
      cardCursor = new byte[3];
      cardSlots = new short[3];
      upgrading = false;
      skillLeveledUp = false;
      cardPlaced = false;
      slotsFull = false;
      extraCursor = new byte[3];
      questTabCursor = new byte[3];
      questList = new byte[9];
      questIndex = 0;
      altTabNames = new String[]{"\u5c5e\u6027", "\u88c5\u5907", "\u80cc\u5305", "\u6280\u80fd", "\u5361\u724c",
            "\u7cfb\u7edf"};
      setCursor(altTabCursor = new byte[3], altTabNames.length, 0);
      shopType = 0;
      buyOpen = false;
      notEnoughGold = false;
      notEnoughGoldText = "\u91d1\u5e01\u4e0d\u8db3";
      buyCount = 1;
      menuFlag = false;
   }

   // paged list: [0] row, [1] page, [2] page count, [3] rows per page, [4] rows on last page, [7] line height, [8] page offset
   private static void initList(byte[] list, int count, int rows, byte unusedA, byte unusedB, int lineHeight) {
      list[0] = 0;
      list[1] = 0;
      list[7] = (byte)lineHeight;
      byte pages = (byte)(count / 5);
      if(count % 5 != 0) {
         ++pages;
      }
      list[2] = pages;
      list[3] = 5;
      byte lastRows = (byte)(count % 5);
      // An exact multiple of five would leave 0 rows on the last page, so the full page size is
      // used instead. For 10 entries this gives 2 pages of 5 rows. For 0 entries both the page
      // count and the last-page rows stay 0.
      if(count != 0 && count % 5 == 0) {
         lastRows = list[3];
      }
      list[4] = lastRows;
      list[5] = -1;
      list[6] = 2;
      list[8] = 0;
   }

   /**
    * Counts full pages times the page size plus the last page's rows. For 3 pages with 2 rows on
    * the last, (3 - 1) * 5 + 2 = 12. An empty list returns 0 before the multiplication.
    */
   private static int listSize(byte[] list) {
      if(list[2] == 0) {
         return 0;
      }
      return (list[2] - 1) * list[3] + list[4];
   }

   /**
    * Every page holds [3] rows except the last, which holds [4]. An empty list reports 0, so draw
    * loops over the page do nothing.
    */
   private static byte pageItemCount(byte[] list) {
      if(list[2] == 0) {
         return 0;
      }
      if(list[1] == list[2] - 1) {
         return list[4];
      }
      return list[3];
   }

   /**
    * Absolute entry index: page times page size, plus the scroll offset in [8], plus the row. Page
    * 1 with offset 0 and row 3 gives 1 * 5 + 0 + 3 = 8. The byte cast limits lists to 127
    * addressable entries.
    */
   private static byte listIndex(byte[] list) {
      return (byte)(list[1] * list[3] + list[8] + list[0]);
   }

   /**
    * Index of the first entry drawn on the current page, which is listIndex without the row.
    */
   private static byte pageStart(byte[] list) {
      return (byte)(list[1] * list[3] + list[8]);
   }

   // cursor: [0] position, [1] item count, [2] direction flag
   public static void setCursor(byte[] cursor, int count, int direction) {
      cursor[0] = 0;
      cursor[1] = (byte)count;
      cursor[2] = (byte)direction;
   }

   // returns -1 on confirm, -2 on back, -3 when nothing happened, -4 to -7 for the pressed direction
   private static int moveCursor(byte[] cursor) {
      int result = -3;
      // Direction flag 0 steps with the 131076 and 262152 masks and only reports the 65537 and
      // 524290 masks. Flag 1 swaps these roles. Stepping back from 0 wraps to count - 1, so 0
      // becomes 5 with six entries.
      if(cursor[2] == 0 && Keys.isPressed(131076) || cursor[2] == 1 && Keys.isPressed(65537)) {
         cursor[0] = --cursor[0] < 0 ? (byte)(cursor[1] - 1) : cursor[0];
         if(cursor[2] == 0) {
            result = -7;
         }
         if(cursor[2] == 1) {
            result = -4;
         }
      }
      if(cursor[2] == 0 && Keys.isPressed(262152) || cursor[2] == 1 && Keys.isPressed(524290)) {
         // Stepping forward past the last position wraps to 0, so 5 becomes 0 with six entries.
         cursor[0] = ++cursor[0] > cursor[1] - 1 ? (byte)0 : cursor[0];
         if(cursor[2] == 0) {
            result = -6;
         }
         if(cursor[2] == 1) {
            result = -5;
         }
      }
      // Keys on the other axis only set a result code and leave the position alone. Callers such
      // as the quest screen read these codes to react to them.
      if(cursor[2] == 0 && Keys.isPressed(65537) || cursor[2] == 1 && Keys.isPressed(131076)) {
         if(cursor[2] == 0) {
            result = -4;
         }
         if(cursor[2] == 1) {
            result = -7;
         }
      }
      if(cursor[2] == 0 && Keys.isPressed(524290) || cursor[2] == 1 && Keys.isPressed(262152)) {
         if(cursor[2] == 0) {
            result = -5;
         }
         if(cursor[2] == 1) {
            result = -6;
         }
      }
      // Confirm is tested last, so it overrides any direction code pressed in the same frame. Back
      // is reported only when confirm is not also pressed.
      if(Keys.isPressed(20608)) {
         result = -1;
      } else if(Keys.isPressed(8192) || Keys.isPressed(32768)) {
         result = -2;
      }
      return result;
   }

   /**
    * Moves the tab cursor and, when the position differs from lastTab, replaces the top screen
    * with the tab's screen, or leaves for game state 7 on the last tab. It returns true when it
    * switched screens or handled back, so callers can skip their own list input that frame. It
    * pops one screen before pushing, so the stack depth does not change.
    */
   private static boolean handleTabs() {
      int key = moveCursor(tabCursor);
      byte tab;
      if((tab = tabCursor[0]) != lastTab) {
         lastTab = tab;
         // Leaving game state 7 first changes the state to 39, before the new tab's screen opens.
         if(Game.state == 7) {
            Game.setState((byte)39);
         }
         tabCursor[0] = tab;
         switch(tab) {
         case 0:
            closeScreen();
            openScreen(3);
            break;
         case 1:
            closeScreen();
            openScreen(5);
            break;
         case 2:
            closeScreen();
            openScreen(4);
            break;
         case 3:
            closeScreen();
            openScreen(10);
            break;
         case 4:
            closeScreen();
            openScreen(7);
            break;
         case 5:
            closeScreen();
            Game.setState((byte)7);
            break;
         default:
            break;
         }
         // The key state is cleared after a switch, so the screen branch that called this method
         // does not act on the same press after handleTabs returns.
         Keys.clear();
         return true;
      }
      // Back leaves the menu. It pops the current screen and returns the game to state 4.
      if(key == -2) {
         closeScreen();
         Game.setState((byte)4);
         Keys.clear();
         return true;
      }
      return false;
   }

   /**
    * Opens the message box and restarts its growth from zero size, so each new message animates in
    * again. An empty left or right label becomes null, which hides that button and disables its
    * key in updateMessageBox.
    */
   public static void showMessage(String text, String left, String right, int type) {
      dialogText = text;
      dialogLeft = left;
      dialogRight = right;
      if(left == "") {
         dialogLeft = null;
      }
      if(right == "") {
         dialogRight = null;
      }
      dialogWidth = 0;
      dialogHeight = 0;
      dialogResult = 0;
      dialogOpen = true;
      dialogScroll = 0;
      dialogType = type;
      switch(type) {
      case 0:
         dialogTargetWidth = 210;
         // The shift binds after the addition, so the height is four text lines of FontInfo.height
         // + 2 plus 3. A font height of 16 gives 18 * 4 + 3 = 75.
         dialogTargetHeight = (FontInfo.height + 2 << 2) + 3;
         break;
      case 1:
      case 4:
         dialogTargetWidth = 210;
         dialogTargetHeight = 145;
         break;
      case 3:
         dialogTargetWidth = 238;
         dialogTargetHeight = 318;
         break;
      // Any other type keeps whatever target size the previous call left.
      default:
         break;
      }
   }

   /**
    * Draws the box centred on the 240 by 320 screen as a filled panel inside three nested
    * outlines. Text and button labels appear only after the size has reached its target.
    */
   public static void drawMessageBox(Graphics graphics) {
      int left = (240 - dialogWidth) / 2;
      int top = (320 - dialogHeight) / 2;
      Rand.fillPanel(graphics, left + 3, top + 3, dialogWidth - 4, dialogHeight - 4, 13547116);
      drawRectColor(graphics, left, top, dialogWidth, dialogHeight, 2303268);
      drawRectColor(graphics, left + 1, top + 1, dialogWidth - 2, dialogHeight - 2, 9496760);
      drawRectColor(graphics, left + 2, top + 2, dialogWidth - 4, dialogHeight - 4, 1341075);
      if(dialogWidth >= dialogTargetWidth && dialogHeight >= dialogTargetHeight) {
         graphics.setColor(15132164);
         if(dialogText != null) {
            int offset = 0;
            if(dialogType == 3) {
               offset += 25;
            }
            if(dialogType == 4) {
               // The text area is the box height minus 22 and minus the type 3 offset, which
               // leaves the bottom strip for the button labels. The returned height drives
               // scrolling in updateMessageBox.
               dialogTextHeight = Rand.drawWrappedText(graphics, dialogText, dialogScroll, left + 3, top + offset + 5,
                     dialogWidth - 8, dialogHeight - 22 - offset, 20);
            } else {
               dialogTextHeight = TextRenderer.drawWrappedText(graphics, dialogText, dialogScroll, left + 3, top + offset + 5,
                     dialogWidth - 8, dialogHeight - 22 - offset, 17, 6961408, 16777215);
            }
         }
         if(dialogLeft != null) {
            // Anchor values 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT in MIDP Graphics, which
            // pins the labels to the lower corners.
            Rand.drawString(graphics, dialogLeft, left + 4, top + dialogHeight - 2, 36, 16777215, 0);
         }
         if(dialogRight != null) {
            Rand.drawString(graphics, dialogRight, left + dialogWidth - 4, top + dialogHeight - 2, 40, 16777215, 0);
         }
      }
   }

   /**
    * While the box is smaller than its target, each call grows it by 50 in each dimension, clamped
    * to the target. A 210 by 75 box therefore reaches full size on the fifth call (50, 100, 150,
    * 200, 210). Only then are keys handled, and button keys always win over scrolling.
    */
   public static void updateMessageBox() {
      if(dialogWidth >= dialogTargetWidth && dialogHeight >= dialogTargetHeight) {
         if(Keys.isPressed(4096) && dialogLeft != null) {
            dialogResult = 1;
            dialogOpen = false;
         } else if(Keys.isPressed(8192) && dialogRight != null) {
            dialogResult = 2;
            dialogOpen = false;
         } else {
            // This branch runs when neither alternate key is pressed, or when there is no left
            // label. Otherwise the alternate keys close the box with result 3, except in type 3
            // boxes.
            if(!Keys.isPressed(128) && !Keys.isPressed(16512) || dialogLeft == null) {
               if(Keys.isPressed(65537)) {
                  // Scrolling up only applies when the text overflows the visible height. The
                  // offset is raised by one line and clamped back to 0 if it becomes positive.
                  if(dialogTextHeight >= dialogHeight - 22 && (dialogScroll += FontInfo.height + 2) > 0) {
                     dialogScroll = 0;
                     return;
                  }
                  return;
               }
               // Scrolling down stops once the visible window reaches the text's end. With a
               // 145-high box (123 visible) and 200-pixel text, an offset of 0 passes because 0 +
               // 123 < 200.
               if(Keys.isPressed(524290) && dialogTextHeight >= dialogHeight - 22
                     && Math.abs(dialogScroll) + (dialogHeight - 22) < dialogTextHeight) {
                  dialogScroll -= FontInfo.height + 2;
                  return;
               }
               return;
            }
            if(dialogType == 3) {
               return;
            }
            dialogResult = 3;
            dialogOpen = false;
         }
      } else {
         if((dialogWidth += 50) > dialogTargetWidth) {
            dialogWidth = dialogTargetWidth;
         }
         if((dialogHeight += 50) > dialogTargetHeight) {
            dialogHeight = dialogTargetHeight;
         }
      }
      // Reached after a button closes the box or after a growth step. The scroll paths return
      // earlier and leave the key state untouched.
      Keys.clear();
   }

   /**
    * Uses 192 as the target width and height as the target height, and collapses the panel to zero
    * size at the origin. growPanel then animates it open.
    */
   public static void openPanel(int width, int height) {
      panelTargetWidth = 192;
      panelTargetHeight = height;
      panelX = 0;
      panelY = 0;
      panelWidth = 0;
      panelHeight = 0;
   }

   /**
    * Adds 60 to each dimension per call, clamps to the target and re-centres. A 150-high target
    * goes 60, 120, 150. It returns false once the panel is at full size, so callers can loop until
    * it stops growing.
    */
   public static boolean growPanel() {
      if(panelWidth >= panelTargetWidth && panelHeight >= panelTargetHeight) {
         return false;
      }
      panelWidth += 60;
      panelHeight += 60;
      if(panelWidth > panelTargetWidth) {
         panelWidth = panelTargetWidth;
      }
      if(panelHeight > panelTargetHeight) {
         panelHeight = panelTargetHeight;
      }
      panelX = (240 - panelWidth) / 2;
      panelY = (320 - panelHeight) / 2;
      return true;
   }

   public static boolean isPanelOpen() {
      return panelWidth == panelTargetWidth && panelHeight == panelTargetHeight;
   }

   public static int getScreen() {
      return currentScreen;
   }

   public static void setHero(Hero newHero) {
      hero = newHero;
   }

   /**
    * Formats hero stats for drawStats and drawEquipment. The "value/max" pairs use the same
    * stats[10]/[26], [4]/[5] and [6]/[7] pairs that drawHud uses for its bar fills. Call it again
    * after anything that changes those stats, as screen 5 does after equipping.
    */
   private static void refreshStats() {
      statTexts[0] = String.valueOf(hero.stats[8]);
      statTexts[1] = String.valueOf(hero.stats[9]);
      statTexts[2] = String.valueOf(hero.stats[40]);
      statTexts[3] = String.valueOf(hero.stats[2]);
      statTexts[4] = String.valueOf(hero.stats[36]);
      statTexts[5] = String.valueOf(hero.stats[11]);
      statTexts[6] = String.valueOf(hero.stats[0]);
      statTexts[7] = hero.stats[10] + "/" + hero.stats[26];
      statTexts[8] = hero.stats[4] + "/" + hero.stats[5];
      statTexts[9] = hero.stats[6] + "/" + hero.stats[7];
      statTexts[12] = hero.stats[44] + "/" + hero.stats[45];
   }

   /**
    * Advances the tick counter and then handles input only for currentScreen. Each branch checks
    * its popup and sub-mode flags in priority order, so exactly one of them consumes keys per
    * frame.
    */
   public static void update() {
      int screen = currentScreen;
      if(++tick > 6) {
         tick = 0;
      }
      switch(screen) {
      case 0:
         return;
      case 1:
         return;
      case 2:
         return;
      case 3:
         // Back pops this screen and returns to game state 4. handleTabs still runs afterwards on
         // the same frame.
         if(Keys.isPressed(8192)) {
            closeScreen();
            Game.setState((byte)4);
            Keys.clear();
         }
         handleTabs();
         return;
      case 4:
         // Priority order is the cannot-use popup, then the quantity picker, then the action
         // popup, then the list itself. A raised flag blocks the ones below it.
         if(cannotUse) {
            if(Keys.isPressed(8192)) {
               cannotUse = false;
               Keys.clear();
            }
         } else if(quantityOpen) {
            if(Keys.isPressed(131076)) {
               if(quantity > 1) {
                  --quantity;
               } else {
                  quantity = 1;
               }
               Keys.clear();
            } else if(Keys.isPressed(262152)) {
               // The upper bound is the selected item's count, so the picker can never ask to
               // remove more than exist.
               if(quantity < itemList.getSelected().getCount()) {
                  ++quantity;
               } else {
                  quantity = itemList.getSelected().getCount();
               }
               Keys.clear();
            } else if(Keys.isPressed(20608)) {
               // Gold is quantity * price / 2 in integer division, taken after the multiplication.
               // Three items priced 15 give 45 / 2 = 22.
               hero.removeItemCount(itemList.getSelected(), quantity);
               hero.addGold(quantity * itemList.getSelected().getPrice() / 2);
               quantityOpen = false;
               itemList.refresh();
            } else if(Keys.isPressed(8192)) {
               quantityOpen = false;
               Keys.clear();
            }
         } else if(actionMenuOpen) {
            if(Keys.isPressed(65537) || Keys.isPressed(524290)) {
               // Either vertical mask toggles between the two entries, since there are only two.
               actionIndex = actionIndex == 0 ? 1 : 0;
            }
            if(Keys.isPressed(20608)) {
               switch(actionIndex) {
               case 0:
                  actionMenuOpen = false;
                  Game.hero.useItem(itemList.getSelected());
                  itemList.refresh();
                  break;
               case 1:
                  actionMenuOpen = false;
                  quantityOpen = true;
                  quantity = 1;
                  break;
               default:
                  break;
               }
            }
            if(Keys.isPressed(8192)) {
               actionMenuOpen = false;
               Keys.clear();
            }
         } else if(!handleTabs()) {
            itemList.update();
            Icon item = itemList.getSelected();
            // Confirm acts only when the list has entries. Items of type 1 raise the cannot-use
            // popup, and any other item opens the action popup on its first entry.
            if(Keys.isPressed(20608) && itemList.getCount() > 0) {
               if(item.getType() == 1) {
                  cannotUse = true;
               } else {
                  actionMenuOpen = true;
                  actionIndex = 0;
               }
            }
         }
         // Runs on every frame of this screen, including while a popup flag is set.
         handleTabs();
         return;
      case 5:
         // Equipment screen. The list first shows equipment slots. The highlighted entry's stats
         // are copied into statDiff and statCompare each frame, and a null entry (empty slot)
         // zeroes them.
         if(levelTooLow) {
            if(Keys.isPressed(8192)) {
               levelTooLow = false;
               Keys.clear();
            }
         } else if(choosingEquipment) {
            itemList.update();
            if(itemList.getSelected() != null) {
               statDiff = Hero.copyStats(itemList.getSelected());
               statCompare = Game.hero.compareStats(itemList.getSelected());
            } else {
               clearStatDiff();
            }
            // In the replacement list, a null row is drawn as the return entry, so confirming it
            // only reloads the slot list. A failed equipItem raises levelTooLow and keeps the
            // replacement list open.
            if(Keys.isPressed(20608)) {
               clearStatDiff();
               if(itemList.getSelected() != null) {
                  if(Game.hero.equipItem(itemList.getSelected())) {
                     refreshStats();
                     itemList.load(0, false);
                     choosingEquipment = false;
                  } else {
                     levelTooLow = true;
                  }
               } else {
                  itemList.load(0, false);
                  clearStatDiff();
                  choosingEquipment = false;
               }
            }
            if(Keys.isPressed(8192)) {
               itemList.load(0, false);
               clearStatDiff();
               choosingEquipment = false;
               Keys.clear();
            }
         } else {
            itemList.update();
            if(itemList.getSelected() != null) {
               statDiff = Hero.copyStats(itemList.getSelected());
               statCompare = Game.hero.compareStats(itemList.getSelected());
            } else {
               clearStatDiff();
            }
            if(Keys.isPressed(20608)) {
               // Maps slot rows 0 to 3 to list modes 1, 2, 4 and 3. Any other row keeps mode 2.
               int listMode = 2;
               switch(itemList.getSelectedIndex()) {
               case 0:
                  listMode = 1;
                  break;
               case 1:
                  listMode = 2;
                  break;
               case 2:
                  listMode = 4;
                  break;
               case 3:
                  listMode = 3;
                  break;
               default:
                  break;
               }
               itemList.load(listMode, true);
               choosingEquipment = true;
            } else if(Keys.isPressed(8192)) {
               closeScreen();
               Game.setState((byte)4);
               Keys.clear();
            }
         }
         handleTabs();
         return;
      case 6:
         itemList.update();
         handleTabs();
         return;
      case 7:
         // Skill input is handled only while no skill popup is up. Holding confirm raises
         // skillStep by one each frame, and releasing it resets the step to 2.
         if(!notEnoughPoints && !skillMaxed && !skillLeveledUp && !skillNotLearned) {
            if(Keys.isHeld(20608)) {
               ++skillStep;
            } else {
               skillStep = 2;
            }
            int key = moveCursor(skillCursor);
            skillIndex = skillCursor[0];
            // The investing branch runs when confirm was pressed or is still held, so points keep
            // flowing every frame the key stays down. Back is honoured only when confirm is not
            // held.
            if(key != -1 && !Keys.isHeld(20608)) {
               if(key == -2) {
                  closeScreen();
                  Game.setState((byte)4);
                  Keys.clear();
               }
            } else {
               switch(skillIndex) {
               case 0:
               case 1:
               case 2:
               case 3:
                  if(!Skills.isLearned(skillIndex)) {
                     skillNotLearned = true;
                     showMessage("\u6280\u80fd\u8fd8\u672a\u5b66\u4e60", "\u786e\u5b9a", "", 0);
                     break;
                  }
                  if(Skills.isMaxed(skillIndex)) {
                     skillMaxed = true;
                     showMessage("\u5df2\u7ecf\u5230\u8fbe\u6280\u80fd\u4e0a\u9650", "\u786e\u5b9a", "", 0);
                     break;
                  }
                  // Spends skillStep points from hero.getExp() and writes the rest to stats[27].
                  // If fewer points are available than the step, all of them are spent and the
                  // shortage popup opens. For example, with 10 available and a step of 4, 6
                  // remain.
                  int step = skillStep;
                  int available = hero.getExp();
                  int remaining;
                  int spent;
                  if((remaining = available - step) < 0) {
                     hero.stats[27] = 0;
                     spent = available;
                  } else {
                     hero.stats[27] = remaining;
                     spent = step;
                  }
                  if(skillStep != spent) {
                     skillStep = spent;
                     notEnoughPoints = true;
                     showMessage("\u6ca1\u6709\u8db3\u591f\u7684\u6280\u80fd\u70b9", "\u786e\u5b9a", "", 0);
                  }
                  // Progress for skill i lives in stats[54 + i]. When it reaches
                  // Skills.getRequired(i, 11), the surplus goes back through addExp, the progress
                  // resets to 0 and the skill levels up. For example, progress 18 plus 4 against a
                  // requirement of 20 leaves 22, so 2 is returned.
                  hero.stats[54 + skillIndex] += skillStep;
                  int progress = hero.stats[54 + skillIndex];
                  int required = Skills.getRequired(skillIndex, 11);
                  if(progress >= required) {
                     int overflow = progress - required;
                     hero.stats[54 + skillIndex] = 0;
                     hero.addExp(overflow);
                     Skills.levelUp((byte)skillIndex);
                     skillLeveledUp = true;
                     showMessage("\u6280\u80fd\u63d0\u5347\u4e00\u7ea7", "\u786e\u5b9a", "", 0);
                  }
                  break;
               default:
                  break;
               }
            }
         } else if(dialogResult > 0) {
            notEnoughPoints = false;
            skillMaxed = false;
            skillLeveledUp = false;
            skillNotLearned = false;
         }
         handleTabs();
         return;
      case 8:
         // Quest screen. The detail view swallows input until back, and this screen never calls
         // handleTabs.
         if(showingQuest) {
            if(Keys.isPressed(8192)) {
               showingQuest = false;
            }
            break;
         }
         int tabKey;
         // Only the stepping codes -7 and -6 change the quest tab. The entries are then rebuilt
         // from the active or finished quest ids, and the list restarts on its first page.
         if((tabKey = moveCursor(questTabCursor)) != -7 && tabKey != -6) {
            if(tabKey == -2) {
               closeScreen();
               Game.setState((byte)4);
               Keys.clear();
               break;
            }
         } else {
            if(questTabCursor[0] == 0) {
               int[] quests;
               questEntries = new String[(quests = Game.getActiveQuests()).length][2];
               for(int index = 0; index < quests.length; ++index) {
                  // questTexts stores two strings per quest, the title at 2 * id and the body at 2
                  // * id + 1. The title gets one of three status suffixes, chosen by whether
                  // questStates is 99, 100, or anything else.
                  questEntries[index][0] = Game.questTexts[quests[index] << 1];
                  if(Game.questStates[quests[index]] == 99) {
                     questEntries[index][0] = questEntries[index][0] + "(\u672a\u63d0\u4ea4)";
                  } else if(Game.questStates[quests[index]] == 100) {
                     questEntries[index][0] = questEntries[index][0] + "(\u5df2\u5b8c\u6210)";
                  } else {
                     questEntries[index][0] = questEntries[index][0] + "(\u672a\u5b8c\u6210)";
                  }
                  questEntries[index][1] = Game.questTexts[(quests[index] << 1) + 1];
               }
            } else if(questTabCursor[0] == 1) {
               int[] quests;
               questEntries = new String[(quests = Game.getFinishedQuests()).length][2];
               for(int index = 0; index < quests.length; ++index) {
                  questEntries[index][0] = Game.questTexts[quests[index] << 1];
                  questEntries[index][0] = questEntries[index][0] + "(\u5df2\u5b8c\u6210)";
                  questEntries[index][1] = Game.questTexts[(quests[index] << 1) + 1];
               }
            }
            questList[0] = 0;
            questList[1] = 0;
            initList(questList, questEntries.length, 5, (byte)-1, (byte)2, FontInfo.height);
         }
         int listKey;
         // Moving down steps the row [0] within the page until the last row, then scrolls the
         // offset [8], and wraps to the top after the last entry. With 7 entries on row 4: the
         // offset goes to 1 (entry 5), then 2 (entry 6), then wraps to entry 0.
         if(Keys.isPressed(524290)) {
            if(questList[2] > 0) {
               if(questList[0] > pageItemCount(questList) - 2) {
                  if(questList[8] > pageItemCount(questList) - 2) {
                     questList[8] = 0;
                     ++questList[1];
                     if(listIndex(questList) >= listSize(questList)) {
                        questList[0] = 0;
                        questList[8] = 0;
                        questList[1] = 0;
                     }
                  } else if(questList[2] != 1 && listIndex(questList) < listSize(questList) - 1) {
                     ++questList[8];
                  } else {
                     questList[0] = 0;
                     questList[8] = 0;
                     questList[1] = 0;
                  }
               } else if(listIndex(questList) >= listSize(questList) - 1) {
                  questList[0] = 0;
                  questList[8] = 0;
                  questList[1] = 0;
               } else {
                  ++questList[0];
               }
               listKey = -5;
            } else {
               listKey = -3;
            }
         } else if(Keys.isPressed(65537)) {
            // Moving up mirrors the downward logic. It decrements the row, then the offset, then
            // the page, and wrapping from the first page jumps near the end of the list.
            if(questList[2] > 0) {
               if(questList[0] <= 0) {
                  if(questList[8] <= 0) {
                     --questList[1];
                     if(questList[1] < 0) {
                        if(questList[2] == 1) {
                           questList[1] = (byte)(questList[2] - 1);
                           questList[0] = (byte)(pageItemCount(questList) - 1);
                           questList[8] = 0;
                        } else {
                           questList[1] = (byte)(questList[2] - 2);
                           questList[0] = (byte)(pageItemCount(questList) - 1);
                           questList[8] = questList[4];
                        }
                     } else {
                        questList[8] = (byte)(pageItemCount(questList) - 1);
                     }
                  } else {
                     --questList[8];
                  }
               } else {
                  --questList[0];
               }
               listKey = -4;
            } else {
               listKey = -3;
            }
         } else if(Keys.isPressed(20608)) {
            listKey = -1;
         } else if(Keys.isPressed(8192) || Keys.isPressed(32768)) {
            listKey = -2;
         } else {
            listKey = -3;
         }
         // Confirm opens the detail view for the entry under the cursor, but only when the list is
         // not empty.
         if(listKey == -1 && listSize(questList) > 0) {
            questIndex = listIndex(questList);
            showingQuest = true;
         }
         return;
      case 9:
         // Card screen input is ignored while the upgrading or cardPlaced animations run, because
         // drawCards clears those flags when the animations finish.
         if(!upgrading && !cardPlaced) {
            if(choosingCard) {
               itemList.update();
               if(Keys.isPressed(20608)) {
                  if(itemList.getSelected() != null) {
                     // A card can go into a slot only if the hero owns more copies than already
                     // sit in slots. Owning 2 of an id that fills two slots leaves 0, so the slot
                     // stays unchanged. cardPlaced is still set, which plays the placing
                     // animation.
                     int count = itemList.getSelected().getCount();
                     short id = itemList.getSelected().getId();
                     for(int slot = 0; slot < cardSlots.length; ++slot) {
                        if(cardSlots[slot] == id) {
                           --count;
                        }
                     }
                     if(count > 0) {
                        cardSlots[cardCursor[0]] = id;
                     }
                     cardPlaced = true;
                  }
                  choosingCard = false;
               }
               if(Keys.isPressed(8192)) {
                  choosingCard = false;
               }
               break;
            }
            if(upgradeConfirm) {
               if(Keys.isPressed(20608)) {
                  // Only combo values 0 to 3 level a skill, yet the upgrade animation starts
                  // either way.
                  if(comboIndex >= 0 && comboIndex < 4) {
                     Skills.levelUp((byte)comboIndex);
                  }
                  upgrading = true;
                  upgradeConfirm = false;
               }
               if(Keys.isPressed(8192)) {
                  upgradeConfirm = false;
               }
               break;
            }
            // Scans for an empty slot (-1). The slots count as full only when all three hold ids.
            int slot = 0;
            boolean full;
            while(true) {
               if(slot >= cardSlots.length) {
                  full = true;
                  break;
               }
               if(cardSlots[slot] == -1) {
                  full = false;
                  break;
               }
               ++slot;
            }
            slotsFull = full;
            if(full) {
               // comboIndex is the sum of the three cards' first attribute, minus 3. Attributes 1,
               // 2 and 3 give 6 - 3 = 3, and 1, 1 and 1 give 0. A sum of 6 whose first card has
               // attribute 2 becomes 11 - 3 = 8 instead.
               comboIndex = 0;
               for(int index = 0; index < cardSlots.length; ++index) {
                  String key = String.valueOf(cardSlots[index]);
                  Icon card = (Icon)hero.storedItems.get(key);
                  comboIndex += card.getAttributes()[0];
               }
               if(comboIndex == 6) {
                  String key = String.valueOf(cardSlots[0]);
                  Icon card;
                  if((card = (Icon)hero.storedItems.get(key)).getAttributes()[0] == 2) {
                     comboIndex = 11;
                  }
               }
               comboIndex -= 3;
            }
            int key = moveCursor(cardCursor);
            // Until every slot is filled, the upgrade position is skipped by stepping again with
            // the same key state. Wrapping up from 0 to 3 therefore lands on 2.
            if(!slotsFull && cardCursor[0] == 3) {
               moveCursor(cardCursor);
            }
            if(key == -1) {
               switch(cardCursor[0]) {
               case 0:
               case 1:
               case 2:
                  choosingCard = true;
                  itemList.load(7, true);
                  return;
               case 3:
                  upgradeConfirm = true;
                  return;
               default:
                  return;
               }
            }
            // Back replaces this screen with screen 11 instead of leaving the menu.
            if(key == -2) {
               closeScreen();
               openScreen(11);
               Keys.clear();
            }
            return;
         }
         break;
      case 10:
         // Bag screen. It follows the screen 4 pattern, but with an unequip confirmation, the
         // level popup, and equipping as the first action.
         if(unequipConfirm) {
            if(Keys.isPressed(20608)) {
               Game.hero.unequip(itemList.getSelected());
               unequipConfirm = false;
            }
            if(Keys.isPressed(8192)) {
               unequipConfirm = false;
               Keys.clear();
            }
         } else if(levelTooLow) {
            if(Keys.isPressed(8192)) {
               levelTooLow = false;
               Keys.clear();
            }
         } else if(quantityOpen) {
            if(Keys.isPressed(131076)) {
               if(quantity > 1) {
                  --quantity;
               } else {
                  quantity = 1;
               }
               Keys.clear();
            } else if(Keys.isPressed(262152)) {
               if(quantity < itemList.getSelected().getCount()) {
                  ++quantity;
               } else {
                  quantity = itemList.getSelected().getCount();
               }
               Keys.clear();
            } else if(Keys.isPressed(20608)) {
               // Removes the items through removeFromBag and pays quantity * price / 2 gold, the
               // same rounding as on screen 4.
               hero.removeFromBag(itemList.getSelected(), quantity);
               hero.addGold(quantity * itemList.getSelected().getPrice() / 2);
               quantityOpen = false;
               itemList.refresh();
            } else if(Keys.isPressed(8192)) {
               quantityOpen = false;
               Keys.clear();
            }
         } else if(actionMenuOpen) {
            if(Keys.isPressed(65537) || Keys.isPressed(524290)) {
               actionIndex = actionIndex == 0 ? 1 : 0;
            }
            if(Keys.isPressed(20608)) {
               switch(actionIndex) {
               case 0:
                  actionMenuOpen = false;
                  if(!Game.hero.equipItem(itemList.getSelected())) {
                     levelTooLow = true;
                  }
                  itemList.refresh();
                  break;
               case 1:
                  actionMenuOpen = false;
                  quantityOpen = true;
                  quantity = 1;
                  break;
               default:
                  break;
               }
            }
            if(Keys.isPressed(8192)) {
               actionMenuOpen = false;
               Keys.clear();
            }
         } else if(!handleTabs()) {
            itemList.update();
            Icon item = itemList.getSelected();
            // Confirm on an equipped item asks to unequip it, and on any other item opens the
            // action popup.
            if(Keys.isPressed(20608) && itemList.getCount() > 0) {
               if(Game.hero.isEquipped(item)) {
                  unequipConfirm = true;
               } else {
                  actionMenuOpen = true;
                  actionIndex = 0;
               }
            }
         }
         handleTabs();
         return;
      case 11:
         return;
      case 12:
         // Shop. The shortage popup and the purchase picker take priority over browsing the list.
         if(notEnoughGold) {
            if(Keys.isPressed(8192)) {
               notEnoughGold = false;
            }
            break;
         }
         if(buyOpen) {
            if(Keys.isPressed(131076)) {
               if(buyCount > 1) {
                  --buyCount;
               } else {
                  buyCount = 1;
               }
            } else if(Keys.isPressed(262152)) {
               // The purchase count is capped at 999 and floored at 1.
               if(buyCount < 999) {
                  ++buyCount;
               } else {
                  buyCount = 999;
               }
            } else {
               if(!Keys.isPressed(20608)) {
                  if(Keys.isPressed(8192)) {
                     buyOpen = false;
                  }
                  break;
               }
               buyOpen = false;
               // The total is count times price and is checked against stats[11] before anything
               // is added. Buying 3 at 40 needs 120. Items are added one call at a time, and then
               // the whole cost is deducted.
               int cost = buyCount * itemList.getSelected().getPrice();
               if(hero.stats[11] < cost) {
                  notEnoughGold = true;
                  break;
               }
               switch(shopType) {
               case 0:
                  for(int index = 0; index < buyCount; ++index) {
                     hero.addToBag(itemList.getSelected());
                  }
                  break;
               case 1:
                  for(int index = 0; index < buyCount; ++index) {
                     hero.addToStore(itemList.getSelected());
                  }
                  break;
               default:
                  break;
               }
               hero.addGold(-cost);
            }
         } else {
            itemList.update();
            if(Keys.isPressed(20608)) {
               buyOpen = true;
            }
            if(Keys.isPressed(8192)) {
               closeScreen();
               // Leaving the shop returns to whatever state Game.previousState holds.
               Game.setState(Game.previousState);
               Keys.clear();
            }
         }
         return;
      case 13:
         // Load screen. An error popup blocks input until the message box returns a result.
         if(noSave) {
            if(dialogResult > 0) {
               noSave = false;
            }
            break;
         }
         if(loadFailed) {
            if(dialogResult > 0) {
               loadFailed = false;
            }
            break;
         }
         if(Keys.isPressed(20608)) {
            // Only a slot marked used is loaded, and save numbers are slotIndex + 1. On success
            // the screen closes and the game resumes. On failure an error message is shown.
            if(Game.slotUsed[slotIndex]) {
               if(!Game.loadGame(Game.SAVE_NAME, slotIndex + 1)) {
                  loadFailed = true;
                  showMessage("\u5b58\u6863\u8bfb\u53d6\u9519\u8bef\uff01", "\u786e\u8ba4", null, 0);
               } else {
                  closeScreen();
                  Game.resumeGame();
               }
            } else {
               noSave = true;
               showMessage("\u6ca1\u6709\u6709\u6548\u7684\u5b58\u6863\uff01", "\u786e\u8ba4", null, 0);
            }
            Keys.clear();
            break;
         }
         if(Keys.isPressed(8192)) {
            closeScreen();
            Game.setState((byte)2);
            Keys.clear();
            break;
         }
         // The two vertical masks pick slot 1 or slot 0 directly, without wrapping, and reset
         // Rand's scroll position.
         if(Keys.isPressed(524290)) {
            slotIndex = 1;
            Keys.clear();
            Rand.scrollY = 0;
            Rand.scrollX = 0;
            break;
         }
         if(Keys.isPressed(65537)) {
            Rand.scrollY = 0;
            Rand.scrollX = 0;
            slotIndex = 0;
            Keys.clear();
         }
         return;
      case 14:
         handleTabs();
         break;
      case 23:
         return;
      // Save screen. A success or failure message blocks input until dismissed. During the
      // overwrite question, result 1 or 3 saves over the slot, 2 cancels, and 0 keeps waiting
      // while the box is open.
      case 111:
         if(saveDone) {
            if(dialogResult > 0) {
               saveDone = false;
            }
            break;
         }
         if(overwriteConfirm) {
            if(dialogResult != 1 && dialogResult != 3) {
               if(dialogResult == 2) {
                  overwriteConfirm = false;
               }
               break;
            }
            if(Game.saveGame(Game.SAVE_NAME, slotIndex + 1)) {
               overwriteConfirm = false;
               saveDone = true;
               showMessage("\u4fdd\u5b58\u6210\u529f\uff01", "\u786e\u5b9a", null, 0);
               // The slot label is re-read after every save attempt, successful or not, so the
               // list shows what is now on storage.
               refreshSlot(slotIndex + 1);
            } else {
               overwriteConfirm = false;
               saveFailed = true;
               showMessage("\u4fdd\u5b58\u65f6\u51fa\u73b0\u9519\u8bef\uff01", "\u786e\u8ba4", null, 0);
               refreshSlot(slotIndex + 1);
            }
         } else {
            if(saveFailed) {
               if(dialogResult > 0) {
                  saveFailed = false;
               }
               break;
            }
            if(Keys.isPressed(524290)) {
               Rand.scrollY = 0;
               Rand.scrollX = 0;
               slotIndex = 1;
               Keys.clear();
            }
            if(Keys.isPressed(65537)) {
               Rand.scrollY = 0;
               Rand.scrollX = 0;
               slotIndex = 0;
               Keys.clear();
            }
            if(Keys.isPressed(20608)) {
               // A used slot asks for confirmation first, and an empty slot is written
               // immediately.
               if(Game.slotUsed[slotIndex]) {
                  overwriteConfirm = true;
                  showMessage("\u662f\u5426\u8986\u76d6\u5b58\u6863\uff1f", "\u8986\u76d6", "\u53d6\u6d88", 0);
                  break;
               }
               if(Game.saveGame(Game.SAVE_NAME, slotIndex + 1)) {
                  refreshSlot(slotIndex + 1);
                  saveDone = true;
                  showMessage("\u4fdd\u5b58\u6210\u529f\uff01", "\u786e\u5b9a", null, 0);
                  break;
               }
               saveFailed = true;
               showMessage("\u4fdd\u5b58\u65f6\u51fa\u73b0\u9519\u8bef\uff01", "\u786e\u8ba4", null, 0);
               break;
            }
            if(Keys.isPressed(8192) || Keys.isPressed(32768)) {
               closeScreen();
               Game.setState(Game.previousState);
            }
         }
         return;
      default:
         break;
      }
   }

   /**
    * Draws every screen on the stack from the bottom up, so a screen opened on top paints over the
    * ones beneath it.
    */
   public static void drawScreen(Graphics graphics) {
      for(int level = 0; level <= stackTop; ++level) {
         int screen = screenStack[level];
         switch(screen) {
         case 3:
            drawStats(graphics);
            break;
         case 4:
            Game.drawBackground(graphics);
            graphics.setClip(0, 0, 240, 320);
            Layout.drawPart(graphics, 0, 1, -1);
            // Rows come from the list's current window, at getOffset() + row. The selected row is
            // highlighted, and each row's data[2] value is shown in a second column.
            if(itemList.getCount() > 0) {
               for(int row = 0; row < itemList.getVisibleCount(); ++row) {
                  if(row == itemList.getSelectedIndex()) {
                     Layout.drawText(graphics, itemList.getItem(itemList.getOffset() + row).getName(), 0, row + 2, 16378888,
                           4463618, 1);
                     Layout.drawLabel(graphics, 0, row + 5, -1, -1, 16378888,
                           String.valueOf(itemList.getItem(itemList.getOffset() + row).data[2]), -1);
                  } else {
                     Layout.drawText(graphics, itemList.getItem(itemList.getOffset() + row).getName(), 0, row + 2, 4725504,
                           -1, 0);
                     Layout.drawLabel(graphics, 0, row + 5, -1, -1, 4725504,
                           String.valueOf(itemList.getItem(itemList.getOffset() + row).data[2]), -1);
                  }
               }
               Layout.drawText(graphics, itemList.getSelected().getDescription(), 0, 8, 6961408, 16777215, 0);
            }
            if(actionMenuOpen) {
               for(int part = 0; part <= 5; ++part) {
                  // The action popup draws layout parts 0 to 5, leaving out part 3 when index 0 is
                  // chosen and part 2 when index 1 is chosen.
                  if((actionIndex != 0 || part != 3) && (actionIndex != 1 || part != 2)) {
                     Layout.drawPart(graphics, 8, part, -1);
                  }
               }
            }
            if(quantityOpen) {
               for(int part = 0; part <= 6; ++part) {
                  if(part == 6) {
                     Layout.drawLabel(graphics, 9, 6, -1, -1, 0, String.valueOf(quantity), -1);
                  } else {
                     Layout.drawPart(graphics, 9, part, -1);
                  }
               }
               area = Layout.getRect(9, 7);
               // The displayed price halves first and then multiplies: a price of 15 and a
               // quantity of 3 show 7 * 3 = 21.
               Layout.drawValue(graphics, String.valueOf((itemList.getSelected().getPrice() >> 1) * quantity), area, 1);
            }
            if(cannotUse) {
               Rand.drawPopup(graphics, cannotUseText, null, "\u8fd4\u56de", 16379058, 6111013);
            }
            area = Layout.getRect(0, 9);
            Layout.drawValue(graphics, Game.hero.stats[11] + "", area, 1);
            break;
         case 5:
            drawEquipment(graphics);
            break;
         case 6:
            drawTaskItems(graphics);
            break;
         case 7:
            drawSkills(graphics);
            break;
         case 8:
            drawQuests(graphics);
            break;
         case 9:
            drawCards(graphics);
            break;
         case 10:
            drawItems(graphics);
            break;
         case 12:
            drawShop(graphics);
            break;
         case 13:
            drawLoad(graphics);
            break;
         case 14:
            Game.drawBackground(graphics);
            graphics.setClip(0, 0, 240, 320);
            Layout.drawPart(graphics, 11, 1, -1);
            Layout.drawPart(graphics, 11, 2 + Game.selectedOption, -1);
            break;
         case 111:
            drawSave(graphics);
            break;
         default:
            break;
         }
      }
   }

   /**
    * If the id is already on the stack, the stack is cut back to it and entries above are dropped.
    * For example, opening 3 on [3, 5] leaves [3]. Otherwise the id is pushed. Either way, the
    * switch below resets the screen's state, so returning to a screen reinitialises it.
    */
   public static void openScreen(int screen) {
      boolean found = false;
      int level = 0;
      while(level <= stackTop) {
         if(screenStack[level] != screen) {
            ++level;
            continue;
         }
         found = true;
         stackTop = level;
         currentScreen = screenStack[stackTop];
         if(stackTop > 0) {
            previousScreen = screenStack[stackTop - 1];
         } else {
            previousScreen = -1;
         }
         break;
      }
      if(!found) {
         previousScreen = currentScreen;
         currentScreen = screen;
         ++stackTop;
         screenStack[stackTop] = currentScreen;
      }
      switch(currentScreen) {
      case 0:
         return;
      case 1:
         Rand.prepare(Game.screenData);
         return;
      case 2:
         return;
      case 3:
         reloadHero();
         return;
      case 4:
         actionMenuOpen = false;
         quantityOpen = false;
         itemList.load(5, true);
         return;
      case 5:
         clearStatDiff();
         choosingEquipment = false;
         levelTooLow = false;
         reloadHero();
         itemList.load(0, true);
         return;
      case 6:
         itemList.load(8, true);
         return;
      case 7:
         // The image is loaded once and then kept for later visits.
         if(skillBarImage == null) {
            skillBarImage = Rand.loadImage("jinengtiao");
         }
         hero = Game.hero;
         // Two skill positions with direction flag 1, so the 65537 and 524290 masks step the
         // cursor.
         setCursor(skillCursor, 2, 1);
         return;
      case 8:
         // The quest screen always opens on the active-quest tab, with its entries built the same
         // way as in update's tab switch.
         setCursor(questTabCursor, 2, 0);
         int[] quests;
         questEntries = new String[(quests = Game.getActiveQuests()).length][2];
         for(int index = 0; index < quests.length; ++index) {
            questEntries[index][0] = Game.questTexts[quests[index] << 1];
            if(Game.questStates[quests[index]] == 99) {
               questEntries[index][0] = questEntries[index][0] + "(\u672a\u63d0\u4ea4)";
            } else if(Game.questStates[quests[index]] == 100) {
               questEntries[index][0] = questEntries[index][0] + "(\u5df2\u5b8c\u6210)";
            } else {
               questEntries[index][0] = questEntries[index][0] + "(\u672a\u5b8c\u6210)";
            }
            questEntries[index][1] = Game.questTexts[(quests[index] << 1) + 1];
         }
         initList(questList, questEntries.length, 5, (byte)-1, (byte)2, FontInfo.height);
         showingQuest = false;
         return;
      case 9:
         // Four card positions: three slots plus the upgrade button. All slots start empty.
         setCursor(cardCursor, 4, 1);
         choosingCard = false;
         upgradeConfirm = false;
         slotsFull = false;
         upgrading = false;
         skillLeveledUp = false;
         cardPlaced = false;
         for(int index = 0; index < cardSlots.length; ++index) {
            cardSlots[index] = -1;
         }
         return;
      case 10:
         unequipConfirm = false;
         levelTooLow = false;
         actionMenuOpen = false;
         quantityOpen = false;
         itemList.load(6, true);
         return;
      case 12:
         // Type 0 loads list mode 9 and type 1 loads mode 10. Any other type loads nothing.
         switch(shopType) {
         case 0:
            itemList.load(9, true);
            return;
         case 1:
            itemList.load(10, true);
            break;
         default:
            break;
         }
         return;
      case 13:
         noSave = false;
         loadFailed = false;
         slotIndex = 0;
         // Reads the save slot info so drawLoad has fresh slot names.
         Game.readSlots();
         slotNames = Game.getSlotNames();
         break;
      case 23:
         setCursor(extraCursor, 4, 1);
         return;
      case 111:
         // Re-reads both save slots, numbered 1 and 2, before the first draw.
         slotIndex = 0;
         overwriteConfirm = false;
         saveFailed = false;
         saveNotice = false;
         saveDone = false;
         refreshSlot(1);
         refreshSlot(2);
         return;
      default:
         break;
      }
   }

   /**
    * Pops the top screen. After the last pop, currentScreen becomes -1, and extra calls keep
    * stackTop at -1.
    */
   public static void closeScreen() {
      if(--stackTop >= 0) {
         currentScreen = screenStack[stackTop];
         if(stackTop > 0) {
            previousScreen = screenStack[stackTop - 1];
            return;
         }
         previousScreen = -1;
         return;
      }
      currentScreen = -1;
      if(stackTop < -1) {
         stackTop = -1;
      }
   }

   /**
    * Plays action 2 of the sprite chosen by hero.attrs[6]. It is drawn centred horizontally in
    * rect and 8 pixels above the rect's bottom, using hero.customData as frame data.
    */
   private static void drawHero(Graphics graphics, short[] rect) {
      short spriteId = hero.attrs[6];
      short[] state = spriteState;
      short[] frames = hero.customData;
      SkillIcon sprite;
      (sprite = Game.sprites[spriteId]).setAction((short)2, state);
      sprite.paint(graphics, 2, state[0], rect[0] + (rect[2] >> 1), rect[1] + rect[3] - 8, false, frames);
   }

   /**
    * Fills one pixel wider and taller than asked, which matches the area drawRect outlines with
    * the same size in MIDP. The previous colour is restored afterwards.
    */
   public static final void fillRectColor(Graphics graphics, int x, int y, int width, int height, int color) {
      int oldColor = graphics.getColor();
      graphics.setColor(color);
      graphics.fillRect(x, y, width + 1, height + 1);
      graphics.setColor(oldColor);
   }

   public static final void drawRectColor(Graphics graphics, int x, int y, int width, int height, int color) {
      int oldColor = graphics.getColor();
      graphics.setColor(color);
      graphics.drawRect(x, y, width, height);
      graphics.setColor(oldColor);
   }

   /**
    * Layout parts 3 to 11 each show one statTexts entry, in the order given by the switch, and
    * part 12 shows stats[11].
    */
   private static final void drawStats(Graphics graphics) {
      Game.drawBackground(graphics);
      graphics.setClip(0, 0, 240, 320);
      Layout.drawPart(graphics, 15, 1, -1);
      drawHero(graphics, Layout.getRect(15, 2));
      for(int part = 3; part <= 11; ++part) {
         area = Layout.getRectAt(15, part);
         String text = null;
         switch(part) {
         case 3:
            text = statTexts[6];
            break;
         case 4:
            text = statTexts[8];
            break;
         case 5:
            text = statTexts[9];
            break;
         case 6:
            text = statTexts[0];
            break;
         case 7:
            text = statTexts[1];
            break;
         case 8:
            text = statTexts[4];
            break;
         case 9:
            text = statTexts[7];
            break;
         case 10:
            text = statTexts[3];
            break;
         case 11:
            text = statTexts[12];
            break;
         default:
            break;
         }
         Layout.drawValue(graphics, text, area, 1);
      }
      area = Layout.getRect(15, 12);
      Layout.drawValue(graphics, Game.hero.stats[11] + "", area, 1);
   }

   /**
    * Zeroes both comparison arrays so the equipment rows show "+0" in the equal-stats style.
    */
   private static void clearStatDiff() {
      for(int index = 0; index < statDiff.length; ++index) {
         statDiff[index] = 0;
         statCompare[index] = 0;
      }
   }

   /**
    * Picks up the current Game.hero and rebuilds the stat strings from it.
    */
   private static void reloadHero() {
      hero = Game.hero;
      refreshStats();
   }

   /**
    * Shows the hero, stats[11], and six stat-change rows for the highlighted item. Then it shows
    * either the replacement list or the slot list, with the level popup on top when it is raised.
    */
   private static final void drawEquipment(Graphics graphics) {
      Game.drawBackground(graphics);
      graphics.setClip(0, 0, 240, 320);
      Layout.drawPart(graphics, 16, 1, -1);
      drawHero(graphics, Layout.getRect(16, 13));
      area = Layout.getRect(16, 14);
      Layout.drawValue(graphics, statTexts[6], area, 1);
      area = Layout.getRect(16, 8);
      Layout.drawValue(graphics, Game.hero.stats[11] + "", area, 1);
      for(int part = 2; part <= 7; ++part) {
         area = Layout.getRectAt(16, part);
         String prefix = null;
         int stat = -1;
         switch(part) {
         case 2:
            prefix = "";
            stat = 2;
            break;
         case 3:
            prefix = "";
            stat = 4;
            break;
         case 4:
            prefix = "";
            stat = 5;
            break;
         case 5:
            prefix = "";
            stat = 6;
            break;
         case 6:
            prefix = "";
            stat = 9;
            break;
         case 7:
            prefix = "";
            stat = 0;
            break;
         default:
            break;
         }
         if(stat != -1) {
            String text;
            // Positive changes get a plus sign, negative ones keep their own minus, and zero shows
            // "+0". For example, -4 shows "-4". The style is 3, 1 or 2 depending on whether
            // statCompare is above, below or equal to 0.
            if(statDiff[stat] > 0) {
               text = prefix + "+" + statDiff[stat];
            } else if(statDiff[stat] < 0) {
               text = prefix + statDiff[stat];
            } else {
               text = "+0";
            }
            if(statCompare[stat] > 0) {
               Layout.drawValue(graphics, text, area, 3);
            } else if(statCompare[stat] < 0) {
               Layout.drawValue(graphics, text, area, 1);
            } else {
               Layout.drawValue(graphics, text, area, 2);
            }
         }
      }
      if(choosingEquipment) {
         Layout.drawPart(graphics, 12, 1, -1);
         Icon item = null;
         for(int row = 0; row < itemList.getVisibleCount(); ++row) {
            item = itemList.getItem(row + itemList.getOffset());
            String text = "\u8fd4\u56de";
            if(item != null) {
               text = item.getName();
               // The first row of the replacement list, when not scrolled, is marked as currently
               // equipped. A null row is labelled with the return text.
               if(row == 0 && itemList.getOffset() == 0) {
                  text = text + "(\u5df2\u88c5\u5907)";
               }
            }
            if(row == itemList.getSelectedIndex()) {
               Layout.drawLabel(graphics, 12, row + 2, -1, -1, 16378888, text, -1);
            } else {
               Layout.drawLabel(graphics, 12, row + 2, -1, -1, 4725504, text, -1);
            }
         }
         item = itemList.getSelected();
         if(item != null) {
            Layout.drawText(graphics, item.getDescription(), 12, 6, 6961408, 16777215, 0);
         }
      }
      if(levelTooLow) {
         Rand.drawPopup(graphics, "\u7b49\u7ea7\u4e0d\u591f,\u65e0\u6cd5\u88c5\u5907", null, "\u8fd4\u56de", 16379058, 6111013);
         return;
      }
      if(choosingEquipment) {
         return;
      }
      // In the slot list, a null item means the slot is empty and gets the empty-slot label.
      for(int row = 0; row < itemList.getVisibleCount(); ++row) {
         Icon item = itemList.getItem(row + itemList.getOffset());
         String text = "\u672a\u88c5\u5907";
         if(item != null) {
            text = item.getName();
         }
         if(row == itemList.getSelectedIndex()) {
            Layout.drawText(graphics, text, 16, row + 9, 16378888, 4463618, 1);
            if(item != null) {
               Layout.drawText(graphics, item.getDescription(), 16, 15, 6961408, 16777215, 0);
            }
         } else {
            Layout.drawText(graphics, text, 16, row + 9, 4725504, -1, 0);
         }
      }
   }

   /**
    * Bag list. Equipped items get a suffix, and the popups are drawn above the list in flag order.
    */
   private static void drawItems(Graphics graphics) {
      Game.drawBackground(graphics);
      graphics.setClip(0, 0, 240, 320);
      Layout.drawPart(graphics, 1, 1, -1);
      if(itemList.getCount() > 0) {
         for(int row = 0; row < itemList.getVisibleCount(); ++row) {
            String text = itemList.getItem(itemList.getOffset() + row).getName();
            if(Game.hero.isEquipped(itemList.getItem(itemList.getOffset() + row))) {
               text = text + "\uff08\u5df2\u88c5\u5907\uff09";
            }
            if(row == itemList.getSelectedIndex()) {
               Layout.drawText(graphics, text, 1, row + 2, 16378888, 4463618, 1);
               Layout.drawLabel(graphics, 1, row + 5, -1, -1, 16378888,
                     String.valueOf(itemList.getItem(itemList.getOffset() + row).data[2]), -1);
            } else {
               Layout.drawText(graphics, text, 1, row + 2, 4725504, -1, 0);
               Layout.drawLabel(graphics, 1, row + 5, -1, -1, 4725504,
                     String.valueOf(itemList.getItem(itemList.getOffset() + row).data[2]), -1);
            }
         }
         Layout.drawText(graphics, itemList.getSelected().getDescription(), 1, 8, 6961408, 16777215, 0);
      }
      if(unequipConfirm) {
         Rand.drawPopup(graphics, unequipText, "\u662f", "\u5426", 16379058, 6111013);
      }
      if(levelTooLow) {
         Rand.drawPopup(graphics, "\u7b49\u7ea7\u4e0d\u591f,\u65e0\u6cd5\u88c5\u5907", null, "\u8fd4\u56de", 16379058, 6111013);
      }
      if(actionMenuOpen) {
         for(int part = 0; part <= 5; ++part) {
            if((actionIndex != 0 || part != 3) && (actionIndex != 1 || part != 2)) {
               Layout.drawPart(graphics, 8, part, -1);
            }
         }
      }
      if(quantityOpen) {
         for(int part = 0; part <= 6; ++part) {
            if(part == 6) {
               Layout.drawLabel(graphics, 9, 6, -1, -1, 0, String.valueOf(quantity), -1);
            } else {
               Layout.drawPart(graphics, 9, part, -1);
            }
         }
         area = Layout.getRect(9, 7);
         Layout.drawValue(graphics, String.valueOf((itemList.getSelected().getPrice() >> 1) * quantity), area, 1);
      }
      area = Layout.getRect(1, 9);
      Layout.drawValue(graphics, Game.hero.stats[11] + "", area, 1);
   }

   /**
    * Task item list. A null row shows a placeholder name, and the description is drawn only when
    * something is selected.
    */
   private static void drawTaskItems(Graphics graphics) {
      Game.drawBackground(graphics);
      Layout.drawPart(graphics, 2, 1, -1);
      if(itemList.getCount() > 0) {
         for(int row = 0; row < itemList.getVisibleCount(); ++row) {
            Icon item;
            String text;
            if((item = itemList.getItem(itemList.getOffset() + row)) == null) {
               text = "\uff1f\uff1f\uff1f\uff1f\uff1f";
            } else {
               text = item.getName();
            }
            if(row == itemList.getSelectedIndex()) {
               Layout.drawLabel(graphics, 2, row + 2, -1, -1, 16378888, text, -1);
               Layout.drawLabel(graphics, 2, row + 5, -1, -1, 16378888,
                     String.valueOf(itemList.getItem(itemList.getOffset() + row).data[2]), -1);
            } else {
               Layout.drawLabel(graphics, 2, row + 2, -1, -1, 4725504, text, -1);
               Layout.drawLabel(graphics, 2, row + 5, -1, -1, 4725504,
                     String.valueOf(itemList.getItem(itemList.getOffset() + row).data[2]), -1);
            }
         }
         if(itemList.getSelected() != null) {
            Layout.drawText(graphics, itemList.getSelected().getDescription(), 2, 8, 6961408, 16777215, 0);
         }
      }
   }

   /**
    * Draws two skills. For each, the required points and a bar cropped from skillBarImage are
    * shown. The fill is width * progress * 10 / (required + 1) / 10, where the +1 keeps the
    * divisor non-zero. A 100-wide bar with 30 of 59 gives 30000 / 60 / 10 = 50.
    */
   private static void drawSkills(Graphics graphics) {
      Game.drawBackground(graphics);
      graphics.setClip(0, 0, 240, 320);
      Layout.drawPart(graphics, 18, 1, -1);
      for(int part = 2; part < 4; ++part) {
         area = Layout.getRectAt(18, part + 4 - 2);
         Layout.drawValue(graphics, String.valueOf(Skills.getRequired(part - 2, 11)), area, 1);
         short[] bar;
         short barX = (bar = Layout.getRectAt(18, part + 6 - 2))[0];
         short barY = bar[1];
         short barHeight = bar[3];
         short fillWidth = (short)(bar[2] * hero.stats[part + 54 - 2] * 10 / (Skills.getRequired(part - 2, 11) + 1) / 10);
         Game.drawRegion(graphics, skillBarImage, 0, 0, fillWidth, barHeight, barX, barY, 0, 0);
         if(skillCursor[0] == part - 2) {
            Layout.drawLabel(graphics, 18, part, -1, -1, 16378888, Skills.getName(part - 2), -1);
         } else {
            Layout.drawLabel(graphics, 18, part, -1, -1, 4725504, Skills.getName(part - 2), -1);
         }
      }
      area = Layout.getRect(18, 9);
      Layout.drawValue(graphics, String.valueOf(hero.stats[11]), area, 1);
      area = Layout.getRect(18, 8);
      Layout.drawValue(graphics, String.valueOf(hero.stats[27]), area, 1);
   }

   /**
    * Draws the card screen and also completes its animations. When the upgrade animation ends, one
    * stored copy of each slotted card is consumed, the slots are cleared, and the skills screen
    * opens with the cursor on comboIndex.
    */
   private static final void drawCards(Graphics graphics) {
      Game.drawBackground(graphics);
      Layout.drawPart(graphics, 17, 1, -1);
      if(slotsFull) {
         Layout.drawImage(graphics, 1510 + comboIndex, Layout.getRect(17, 9));
      }
      if(cardCursor[0] != 3) {
         Layout.drawPart(graphics, 17, 2 + cardCursor[0], -1);
      } else {
         Layout.drawImage(graphics, 1500 + comboIndex, Layout.getRect(17, 9));
      }
      if(upgrading) {
         Layout.drawPart(graphics, 17, 5, -1);
         if(Layout.isFinished(17, 5)) {
            for(int slot = 0; slot < cardSlots.length; ++slot) {
               hero.reduceStoreCount(cardSlots[slot], 1);
               cardSlots[slot] = -1;
            }
            slotsFull = false;
            cardCursor[0] = 0;
            // Setting lastTab together with the tab cursor keeps handleTabs from treating the jump
            // to the skills tab as a new tab change.
            lastTab = tabCursor[0] = 4;
            upgrading = false;
            closeScreen();
            openScreen(7);
            skillCursor[0] = (byte)comboIndex;
            return;
         }
      }
      // Filled slots show their card name. The slot's part is skipped while upgrading, and also
      // for the slot whose placing animation is playing.
      for(int slot = 0; slot < cardSlots.length; ++slot) {
         if(cardSlots[slot] != -1) {
            if(!upgrading && (!cardPlaced || slot != cardCursor[0])) {
               Layout.drawPart(graphics, 17, slot + 10, -1);
            }
            String key = String.valueOf(cardSlots[slot]);
            Icon card = (Icon)hero.storedItems.get(key);
            if(slot == cardCursor[0]) {
               Layout.drawTextAligned(graphics, card.getName(), 17, slot + 6, 17, 16378888, -1, 0);
            } else {
               Layout.drawTextAligned(graphics, card.getName(), 17, slot + 6, 17, 4725504, -1, 0);
            }
         }
      }
      if(cardCursor[0] != 3) {
         Layout.drawPart(graphics, 17, 16 + cardCursor[0], -1);
      }
      if(cardPlaced) {
         Layout.drawPart(graphics, 17, 13 + cardCursor[0], -1);
         // When the placing animation ends, the cursor moves to the first empty slot, or to 3 (the
         // upgrade button) when all slots are filled.
         if(Layout.isFinished(17, 13 + cardCursor[0])) {
            cardPlaced = false;
            for(int slot = 0; slot < cardSlots.length; ++slot) {
               if(cardSlots[slot] == -1) {
                  cardCursor[0] = (byte)slot;
                  return;
               }
            }
            cardCursor[0] = (byte)cardSlots.length;
         }
      }
      if(upgradeConfirm) {
         Rand.drawPopup(graphics, "\u786e\u5b9a\u5347\u7ea7\u6280\u80fd\u5417\uff1f", "\u786e\u5b9a", "\u8fd4\u56de", 16379058,
               6111013);
         return;
      }
      // Card picker rows show the name and owned count. A null row shows the return text with an
      // empty count.
      if(choosingCard) {
         Layout.drawPart(graphics, 19, 1, -1);
         Icon card = null;
         for(int row = 0; row < itemList.getVisibleCount(); ++row) {
            card = itemList.getItem(row + itemList.getOffset());
            String text = "\u8fd4\u56de";
            if(card != null) {
               text = card.getName();
            }
            if(row == itemList.getSelectedIndex()) {
               Layout.drawLabel(graphics, 19, row + 2, -1, -1, 16378888, text, -1);
               Layout.drawLabel(graphics, 19, row + 6, -1, -1, 16378888, card == null ? "" : String.valueOf(card.getCount()), -1);
            } else {
               Layout.drawLabel(graphics, 19, row + 2, -1, -1, 4725504, text, -1);
               Layout.drawLabel(graphics, 19, row + 6, -1, -1, 4725504, card == null ? "" : String.valueOf(card.getCount()), -1);
            }
         }
         card = itemList.getSelected();
         if(card != null) {
            Layout.drawText(graphics, card.getDescription(), 19, 10, 6961408, 16777215, 0);
         }
      }
   }

   /**
    * Draws either the detail text of questEntries[questIndex] or the current page of titles. The
    * row matching listIndex is highlighted.
    */
   private static final void drawQuests(Graphics graphics) {
      Game.drawBackground(graphics);
      graphics.setClip(0, 0, 240, 320);
      Layout.drawPart(graphics, 13, 1, questTabCursor[0]);
      if(showingQuest) {
         Layout.drawPart(graphics, 13, 17, -1);
         Layout.drawText(graphics, questEntries[questIndex][1], 13, 18, 6961408, 16777215, 0);
         Layout.drawLabel(graphics, 13, 5, -1, -1, 4725504, "\u8fd4\u56de", -1);
         return;
      }
      for(int row = 0; row < pageItemCount(questList); ++row) {
         if(pageStart(questList) + row == listIndex(questList)) {
            Layout.drawPart(graphics, 13, row + 6, -1);
            Layout.drawText(graphics, questEntries[pageStart(questList) + row][0], 13, row + 11, 16378888, -1, 1);
         } else {
            Layout.drawLabel(graphics, 13, row + 11, -1, -1, 4725504, questEntries[pageStart(questList) + row][0], -1);
         }
      }
      Layout.drawLabel(graphics, 13, 4, -1, -1, 4725504, "\u67e5\u770b", -1);
      Layout.drawLabel(graphics, 13, 5, -1, -1, 4725504, "\u8fd4\u56de", -1);
   }

   public static void setMenuMode(byte mode) {
      menuMode = mode;
   }

   public static byte getMenuMode() {
      return menuMode;
   }

   public static void setShopType(byte type) {
      shopType = type;
   }

   /**
    * Shop list with name and price columns. The purchase picker shows buyCount and price *
    * buyCount, and the gold shortage popup is drawn last.
    */
   private static void drawShop(Graphics graphics) {
      Game.drawBackground(graphics);
      Layout.drawPart(graphics, 3, 1, -1);
      if(itemList.getCount() > 0) {
         for(int row = 0; row < itemList.getVisibleCount(); ++row) {
            if(row == itemList.getSelectedIndex()) {
               Layout.drawLabel(graphics, 3, row + 2, -1, -1, 16378888, itemList.getItem(itemList.getOffset() + row).getName(), -1);
               Layout.drawLabel(graphics, 3, row + 6, -1, -1, 16378888,
                     String.valueOf(itemList.getItem(itemList.getOffset() + row).getPrice()), -1);
            } else {
               Layout.drawLabel(graphics, 3, row + 2, -1, -1, 4725504, itemList.getItem(itemList.getOffset() + row).getName(), -1);
               Layout.drawLabel(graphics, 3, row + 6, -1, -1, 4725504,
                     String.valueOf(itemList.getItem(itemList.getOffset() + row).getPrice()), -1);
            }
         }
         Layout.drawText(graphics, itemList.getSelected().getDescription(), 3, 10, 6961408, 16777215, 0);
      }
      area = Layout.getRect(3, 12);
      Layout.drawValue(graphics, String.valueOf(hero.stats[11]), area, 1);
      if(buyOpen) {
         for(int part = 0; part <= 6; ++part) {
            if(part == 6) {
               Layout.drawLabel(graphics, 9, 6, -1, -1, 0, String.valueOf(buyCount), -1);
            } else {
               Layout.drawPart(graphics, 9, part, -1);
            }
         }
         area = Layout.getRect(9, 7);
         Layout.drawValue(graphics, String.valueOf(itemList.getSelected().getPrice() * buyCount), area, 1);
      }
      if(notEnoughGold) {
         Rand.drawPopup(graphics, notEnoughGoldText, null, "\u8fd4\u56de", 16379058, 6111013);
      }
   }

   /**
    * Uses a black screen when Game.state is 13 and the normal background otherwise. Then it draws
    * two slot boxes, highlighting the one at slotIndex.
    */
   private static void drawLoad(Graphics graphics) {
      if(Game.state != 13) {
         Game.drawBackground(graphics);
      } else {
         graphics.setColor(0);
         graphics.setClip(0, 0, 240, 320);
         graphics.fillRect(0, 0, 240, 320);
      }
      graphics.setColor(592136);
      graphics.fillRect(34, 58, 172, 204);
      Layout.drawPart(graphics, 6, 1, -1);
      Layout.drawPart(graphics, 6, 7, -1);
      Layout.drawPart(graphics, 6, 8, -1);
      area = Layout.getRect(6, 2);
      Rand.drawString(graphics, "\u8bfb\u53d6\u8bb0\u5f55",
            area[0] + (area[2] - graphics.getFont().stringWidth("\u8bfb\u53d6\u8bb0\u5f55") >> 1),
            area[1] + (area[3] - FontInfo.height) / 2, 20, 16777215, 0);
      for(int slot = 0; slot <= 1; ++slot) {
         area = Layout.getRect(6, slot + 5);
         if(slot == slotIndex) {
            fillRectColor(graphics, area[0], area[1], area[2], area[3], 1341075);
         }
         drawFrame(graphics, area);
         area = Layout.getRect(6, slot + 5);
         graphics.setColor(16777215);
         if(slot == slotIndex) {
            graphics.setColor(16711680);
            // Slot names equal to Game.UNUSED are drawn 13 pixels lower than filled slots (+10
            // instead of -3), which centres the shorter label.
            if(slotNames[slot] == Game.UNUSED) {
               Rand.drawTextInRect(graphics, slotNames[slot], new short[]{(short)(area[0] - 3), (short)(area[1] + 10), area[2], area[3]},
                     17, 16777215, 16711680);
            } else {
               Rand.drawTextInRect(graphics, slotNames[slot], new short[]{(short)(area[0] - 3), (short)(area[1] - 3), area[2], area[3]},
                     17, 16777215, 16711680);
            }
         } else if(slotNames[slot] == Game.UNUSED) {
            TextRenderer.drawWrappedText(graphics, slotNames[slot], 0, area[0] - 3, area[1] + 10, area[2], area[3], 17, 6961408,
                  16777215);
         } else {
            TextRenderer.drawWrappedText(graphics, slotNames[slot], 0, area[0] - 3, area[1] - 3, area[2], area[3], 17, 6961408,
                  16777215);
         }
      }
   }

   /**
    * Loads the portrait and bar images only once. The frame size is recomputed from the portrait
    * on every call.
    */
   public static void loadImages() {
      if(portraitImage == null) {
         portraitImage = Rand.loadImage("xiaotouxiang");
      }
      portraitFrameWidth = portraitImage.getWidth() / 7;
      portraitHeight = portraitImage.getHeight();
      if(barImage == null) {
         barImage = Rand.loadImage("tiao");
      }
   }

   /**
    * Draws the HUD frame and portrait, the level from stats[0], and four bars. Each bar is filled
    * as value * size * 10 / max / 10 and clipped to its fill. With 45 of 120 on an 80-wide bar,
    * 36000 / 120 / 10 = 30.
    */
   public static void drawHud(Graphics graphics) {
      Layout.drawPart(graphics, 10, 1, -1);
      Game.hero.drawPortrait(graphics);
      graphics.setClip(0, 0, 240, 320);
      if(Game.hero.attrs[6] == 2) {
         Layout.drawPart(graphics, 10, 3, -1);
      } else {
         Layout.drawPart(graphics, 10, 2, -1);
      }
      area = Layout.getRect(10, 9);
      Layout.drawValue(graphics, String.valueOf(Game.hero.stats[0]), area, 1);
      Layout.drawPart(graphics, 10, 11, -1);
      Layout.drawPart(graphics, 10, 12, -1);
      Layout.drawPart(graphics, 10, 4, -1);
      Layout.drawPart(graphics, 10, 5, -1);
      Layout.drawPart(graphics, 10, 6, -1);
      Layout.drawPart(graphics, 10, 7, -1);
      short hpX = (area = Layout.getRect(10, 13))[0];
      short hpY = area[1];
      short hpWidth = area[2];
      short hpHeight = area[3];
      int hpFill = Game.hero.stats[4] * hpWidth * 10 / Game.hero.stats[5] / 10;
      graphics.setColor(65280);
      graphics.setClip(hpX, hpY, hpFill, hpHeight);
      graphics.fillRect(hpX, hpY, hpFill, hpHeight);
      short rageX = (area = Layout.getRect(10, 16))[0];
      short rageY = area[1];
      short rageWidth = area[2];
      short rageHeight = area[3];
      // This bar fills upward from the bottom of its rectangle, so its clip starts rageFill pixels
      // above the bottom.
      int rageFill = Game.hero.stats[44] * rageHeight * 10 / Game.hero.stats[45] / 10;
      graphics.setColor(16711680);
      // blink when full
      if(Game.hero.stats[44] == Game.hero.stats[45] && Game.frameCount % 3 == 0) {
         graphics.setColor(16724889);
      }
      graphics.setClip(rageX, rageY + rageHeight - rageFill, rageWidth, rageFill);
      graphics.fillRect(rageX, rageY + rageHeight - rageFill, rageWidth, rageFill);
      short mpX = (area = Layout.getRect(10, 14))[0];
      short mpY = area[1];
      short mpWidth = area[2];
      short mpHeight = area[3];
      int mpFill = Game.hero.stats[6] * mpWidth * 10 / Game.hero.stats[7] / 10;
      graphics.setColor(255);
      graphics.setClip(mpX, mpY, mpFill, mpHeight);
      graphics.fillRect(mpX, mpY, mpFill, mpHeight);
      short expX = (area = Layout.getRect(10, 15))[0];
      short expY = area[1];
      short expWidth = area[2];
      short expHeight = area[3];
      int expFill = Game.hero.stats[10] * expWidth * 10 / Game.hero.stats[26] / 10;
      graphics.setColor(16776960);
      graphics.setClip(expX, expY, expFill, expHeight);
      graphics.fillRect(expX, expY, expFill, expHeight);
   }

   /**
    * Four specific key states replace one of the two hint parts. Any other state draws parts 0 and
    * 2.
    */
   public static final void drawKeyHint(Graphics graphics, int keyState) {
      int firstPart = 0;
      int secondPart = 2;
      if(keyState == 131584) {
         firstPart = 7;
      } else if(keyState == 131585) {
         firstPart = 4;
      } else if(keyState == 131587) {
         secondPart = 9;
      } else if(keyState == 131586) {
         secondPart = 11;
      }
      Layout.drawPart(graphics, 5, firstPart, -1);
      Layout.drawPart(graphics, 5, secondPart, -1);
   }

   /**
    * Re-reads one save slot and refreshes the cached names that drawLoad and drawSave show.
    */
   private static void refreshSlot(int slot) {
      Game.readSlot(slot);
      slotNames = Game.getSlotNames();
   }

   /**
    * Save screen. Only the selected slot gets a frame, and Game.UNUSED names are shifted by
    * adjusting the returned rectangle in place.
    */
   private static void drawSave(Graphics graphics) {
      Game.drawBackground(graphics);
      Layout.drawPart(graphics, 6, 1, -1);
      Layout.drawPart(graphics, 6, 7, -1);
      Layout.drawPart(graphics, 6, 8, -1);
      area = Layout.getRect(6, 2);
      Rand.drawString(graphics, "\u5b58\u6863", area[0] + (area[2] - graphics.getFont().stringWidth("\u5b58\u6863") >> 1),
            area[1] + (area[3] - FontInfo.height) / 2, 20, 16777215, 0);
      for(int part = 5; part <= 6; ++part) {
         area = Layout.getRectAt(6, part);
         if(slotIndex == part - 5) {
            drawFrame(graphics, area);
         }
         area = Layout.getRectAt(6, part);
         graphics.setColor(16777215);
         if(slotIndex == part - 5) {
            if(slotNames[part - 5] == Game.UNUSED) {
               area[0] -= 3;
               area[1] += 10;
            }
            Rand.drawTextInRect(graphics, slotNames[part - 5], area, 17, 16777215, 16711680);
         } else {
            if(slotNames[part - 5] == Game.UNUSED) {
               area[0] -= 3;
               area[1] += 10;
            }
            Rand.drawWrappedTextInRect(graphics, slotNames[part - 5], 0, area, 17, 6961408, 16777215);
         }
      }
   }

   /**
    * Draws a two-pixel frame: an outer outline and a second outline inset by one pixel on each
    * side.
    */
   private static void drawFrame(Graphics g, short[] rect) {
      g.setColor(9496760);
      g.drawRect(rect[0], rect[1], rect[2], rect[3]);
      g.setColor(1341075);
      g.drawRect(rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2);
   }
}
