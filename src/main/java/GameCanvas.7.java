import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas {
   protected static final byte ACT_CONFIRM = 21;
   protected static final byte ACT_REFRESH = 52;
   protected static final byte ACT_CLOSE = 57;
   static byte currentState = -2;
   static byte backState = -2;
   /**
    * counter is one static cursor shared by many screens: it is the wait count in -5, the menu row
    * in 2 and 3, the settings row in 4, the page in 6, and the entry in 98 and 115. It keeps its
    * value across screens unless a handler here resets it.
    */
   static int counter = 0;
   static GameWorld game;
   Controller controller = new Controller();
   byte gold;
   byte menuCursorPos;
   byte[] activeSlots = new byte[]{0, 1, 2, 3, 4, 5};
   String[] buttonLabels;
   byte equipCursor;
   byte equipCount;
   byte cursor;
   private byte formulaIndex;
   byte[][] recipeList;
   byte itemCursor;
   byte buyCount;
   int gridCols = 6;
   byte attrIndex;
   byte confirmMax;
   byte confirmChoice;
   byte bagCursor;
   boolean actionPending;
   byte itemCursor2;
   byte caseCount;
   boolean canLearnLong;
   byte lastDirection;
   boolean busy;
   static byte bgmTrack = 0;
   static int listIndex;
   static String[] helpLines;
   static boolean isAnimating;
   static boolean isSaved;
   static int pageCount;
   int scrollOffset = 0;
   boolean scrollUp;
   boolean downHeld;
   private byte currentPage;
   static boolean fireHeld;
   public static boolean anyKeyHeld = false;
   static boolean isLocked;
   int animX;
   int animY;
   public static byte messageStep;
   public static boolean paused;
   byte battleResult;
   static byte pageIndex;
   static byte[] saveBuffer = new byte[20];
   static byte difficulty = 2;
   int[] optionIds;
   boolean endReached;
   static byte cooldown;
   String[] bookTitles = new String[]{"神女天魔剑", "魔仙剑缘-桃花劫", "风流武状元苏乞儿", "口袋西游-伏魔录"};
   byte mapIndex;
   static byte bonus = 0;

   // Dispatches the key to the handler of the current screen state
   public void keyPressed(int k) {
      // Every key is ignored while bgmTrack or cooldown is positive, while paused is set, or while
      // WorldMap.stepCount is positive.
      if (bgmTrack <= 0 && cooldown <= 0 && !paused) {
         if (WorldMap.stepCount <= 0) {
            // Only these three codes set anyKeyHeld. fireHeld is set for every key, even keys the
            // current screen does not handle.
            if (k == -5 || k == 53 || k == -6) {
               anyKeyHeld = true;
            }

            fireHeld = true;
            switch (currentState) {
               case -5:
                  // Keys are ignored until counter reaches 5. After that, any key moves on to
                  // state 2.
                  if (counter >= 5) {
                     setState((byte)2);
                  }
                  break;
               case -4:
                  switch (k) {
                     // This key makes an extra select(0) call before select(0, -1). The other
                     // confirm keys make only the second call.
                     case -7:
                        this.controller.select(0);
                        this.controller.select(0, -1);
                        setState((byte)-5);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        this.controller.select(0, -1);
                        setState((byte)-5);
                  }
                  break;
               case -3:
                  setState((byte)-2);
                  break;
               case -2:
                  setState((byte)-4);
                  Painter.onKey(261);
                  break;
               case -1:
                  setState((byte)-4);
                  break;
               case 2:
                  switch (k) {
                     case -6:
                     case -5:
                     case 53:
                        switch (counter) {
                           case 0:
                              lastDirection = 0;
                              setState((byte)41);
                              return;
                           case 1:
                              game.resetState();
                              isLocked = true;
                              setState((byte)1);
                              game.skillPending = true;
                              return;
                           case 2:
                              setState((byte)4);
                              return;
                           case 3:
                              setState((byte)5);
                              scrollOffset = 0;
                              return;
                           case 4:
                              setState((byte)6);
                              return;
                           case 5:
                              setState((byte)16);
                              return;
                           default:
                              return;
                        }
                     case -4:
                     case 54:
                        // The menu rows wrap within 0..5. For example, moving past row 5 goes to
                        // row 0, and moving back from row 0 goes to row 5.
                        counter = counter == 5 ? 0 : counter + 1;
                        return;
                     case -3:
                     case 52:
                        counter = counter == 0 ? 5 : counter - 1;
                        return;
                     default:
                        return;
                  }
               case 3:
                  switch (k) {
                     case -11:
                     case -7:
                        setState((byte)31);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        switch (counter) {
                           case 0:
                              setState((byte)7);
                              return;
                           case 1:
                              lastDirection = 0;
                              setState((byte)11);
                              return;
                           case 2:
                              setState((byte)5);
                              scrollOffset = 0;
                              return;
                           case 3:
                              setState((byte)4);
                              return;
                           case 4:
                              setState((byte)17);
                              return;
                           default:
                              return;
                        }
                     case -2:
                     case 56:
                        // These rows wrap within 0..4 and use the vertical keys, unlike state 2,
                        // which uses the horizontal ones.
                        counter = counter == 4 ? 0 : counter + 1;
                        return;
                     case -1:
                     case 50:
                        counter = counter == 0 ? 4 : counter - 1;
                  }
                  break;
               case 4:
                  switch (k) {
                     case -11:
                     case -7:
                        setState(backState);
                        return;
                     case -4:
                     case 54:
                        // Only row 0, the volume, reacts to left and right.
                        switch (counter) {
                           case 0:
                              // Volume moves in steps of 20 and stops only when it equals exactly
                              // 100 or 0, so it must stay a multiple of 20 within 0..100. For
                              // example, 80 goes to 100 and then stays there. A value such as 90
                              // would not match the check and would step past 100.
                              Controller.volume = (byte)(Controller.volume == 100 ? 100 : Controller.volume + 20);
                              this.controller.select(Controller.volume);
                              return;
                           default:
                              return;
                        }
                     case -3:
                     case 52:
                        switch (counter) {
                           case 0:
                              Controller.volume = (byte)(Controller.volume == 0 ? 0 : Controller.volume - 20);
                              this.controller.select(Controller.volume);
                              return;
                           default:
                              return;
                        }
                     default:
                        return;
                  }
               case 5:
                  switch (k) {
                     case -7:
                        setState(backState);
                        break;
                     case -4:
                     case 54:
                        // counter is reset to 0 only when the page actually changes. scrollOffset
                        // stays within 0..currentPage-1.
                        counter = scrollOffset == currentPage - 1 ? counter : 0;
                        scrollOffset = scrollOffset == currentPage - 1 ? currentPage - 1 : scrollOffset + 1;
                        break;
                     case -3:
                     case 52:
                        counter = scrollOffset == 0 ? counter : 0;
                        scrollOffset = scrollOffset == 0 ? 0 : scrollOffset - 1;
                        break;
                     case -2:
                     case 56:
                        // Up and down only raise flags here. No scrolling happens in this handler.
                        downHeld = true;
                        break;
                     case -1:
                     case 50:
                        scrollUp = true;
                  }
                  break;
               case 6:
                  switch (k) {
                     case -7:
                        setState(backState);
                        break;
                     case -4:
                     case 54:
                        // The page is clamped to 0..pageCount-1 and does not wrap.
                        if (counter < pageCount - 1) {
                           ++counter;
                        }
                        break;
                     case -3:
                     case 52:
                        if (counter > 0) {
                           --counter;
                        }
                  }
                  break;
               case 7:
                  // The NPC handler gets every key first, even when the scene is not ready. The
                  // shortcuts below run only once SceneLoader.ready is set.
                  game.actCurrentNpc(k);
                  if (SceneLoader.ready) {
                     switch (k) {
                        case -7:
                           if (GameWorld.npcs[GameWorld.playerIndex].active) {
                              setState((byte)98);
                           }
                           break;
                        case -6:
                           if (GameWorld.npcs[GameWorld.playerIndex].active) {
                              setState((byte)43);
                              // gold is assigned after setState, so setState itself still sees the
                              // previous value. Each path into state 43 sets its own value here:
                              // 31, 65 or 7.
                              this.gold = 31;
                           }
                           break;
                        case 42:
                           if (GameWorld.npcs[GameWorld.playerIndex].active) {
                              setState((byte)43);
                              this.gold = 65;
                           }
                           break;
                        case 48:
                           // This runs only when flag 150 is 1, the scene is 103 and flag 152 is
                           // still 0. animX and animY are set before entering state 42.
                           if (SceneLoader.flagBuffer[150] == 1) {
                              if (GameWorld.screen.sceneId == 103 && SceneLoader.flagBuffer[152] == 0) {
                                 animX = 32;
                                 animY = 416;
                                 setState((byte)42);
                              }
                           }
                           break;
                        case 55:
                           // Requires an active player NPC and no partner on npcs[0].
                           if (GameWorld.npcs[GameWorld.playerIndex].active && GameWorld.npcs[0].partnerId == -1) {
                              // When both unlock flags are set, each press toggles the guide on or
                              // off. Otherwise a hint is shown, but only when difficulty is at
                              // least 3.
                              if (saveBuffer[8] == 1 && SceneLoader.flagBuffer[22] == 1) {
                                 if (GameWorld.guideActive) {
                                    GameWorld.resetNpc0();
                                    GameWorld.guideActive = false;
                                 } else {
                                    GameWorld.setNpc0Type52();
                                    GameWorld.guideActive = true;
                                 }
                              } else if (difficulty >= 3) {
                                 startMessage(new String[]{"您尚未学习到“驭", "剑飞行”口诀。您", "可以到【商城】中", "购买口诀后，开启", "“驭剑飞行”功能"});
                              }
                           }
                     }
                  }
                  break;
               case 8:
                  setState((byte)17);
                  break;
               case 9:
                  // This assigns currentState directly instead of calling setState, so whatever
                  // setState does on a change is skipped. The clearInput call then drops the key
                  // state left over from the previous screen.
                  currentState = this.battleResult;
                  this.controller.clearInput();
                  break;
               case 10:
               case 20:
                  switch (k) {
                     // Only the centre and 5 keys set isSaved. Other keys do nothing here.
                     case -5:
                     case 53:
                        isSaved = true;
                     default:
                  }
                  break;
               case 11:
               case 41:
                  switch (k) {
                     case -7:
                        // The screen cannot be left while busy is set.
                        if (!this.busy) {
                           setState(backState);
                        }
                        break;
                     case -6:
                     case -5:
                     case 53:
                        // State 11 only raises busy. State 41 loads the chosen slot straight away
                        // and starts play if the load succeeds.
                        if (currentState == 11) {
                           this.busy = true;
                        } else if (currentState == 41) {
                           if (loadSlot(lastDirection, true)) {
                              game.skillPending = true;
                              setState((byte)1);
                           } else {
                              showMessage(new String[]{"没有记录"});
                           }
                        }
                        break;
                     case -2:
                     case -1:
                     case 50:
                     case 56:
                        // lastDirection picks one of two slots, 0 or 1. Any vertical key flips it
                        // unless busy is set.
                        if (!this.busy) {
                           lastDirection = (byte)(lastDirection == 0 ? 1 : 0);
                        }
                        break;
                     default:
                        return;
                  }
                  break;
               case 18:
                  game.battleUi.onKey(k);
                  break;
               case 21:
                  switch (k) {
                     case -11:
                     case -7:
                        setState((byte)31);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        // Upgrading needs bonus above 1. equipCursor is reset so the upgrade menu
                        // opens on its first row.
                        if (bonus > 1) {
                           setState((byte)30);
                           equipCursor = 0;
                        }
                        break;
                     case -4:
                     case 54:
                        // The leader index wraps over partyIndices. For example, with three
                        // members, moving past 2 gives 0.
                        GameWorld.partyLeader = (byte)(GameWorld.partyLeader == GameWorld.partyIndices.length - 1 ? 0 : GameWorld.partyLeader + 1);
                        break;
                     case -3:
                     case 52:
                        GameWorld.partyLeader = (byte)(GameWorld.partyLeader == 0 ? GameWorld.partyIndices.length - 1 : GameWorld.partyLeader - 1);
                        break;
                     case -2:
                     case 56:
                        // equipCount chooses one of three equipment slots, 0..2, with wrap.
                        equipCount = (byte)(equipCount == 2 ? 0 : equipCount + 1);
                        break;
                     case -1:
                     case 50:
                        equipCount = (byte)(equipCount == 0 ? 2 : equipCount - 1);
                  }
                  break;
               case 22:
               case 32:
               case 34:
                  switch (k) {
                     case -11:
                     case -7:
                        // States 22, 32 and 34 share one item grid. They differ only in where back
                        // goes and in what confirm opens.
                        if (currentState == 22) {
                           // When GameWorld.hasPending is set, back returns to state 18 instead of
                           // the menu.
                           setState(GameWorld.hasPending ? (byte)18 : (byte)31);
                           break;
                        }

                        if (currentState == 32) {
                           setState((byte)7);
                           break;
                        }

                        if (currentState == 34) {
                           setState(GameWorld.hasPending ? (byte)18 : (byte)7);
                        }
                        break;
                     case -6:
                     case -5:
                     case 53:
                        if (currentState == 22) {
                           attrIndex = 0;
                           // confirmMax is reset to 0, so the attribute list in state 26 starts
                           // with only row 0.
                           confirmMax = 0;
                           setState((byte)26);
                           break;
                        }

                        if (currentState == 32) {
                           setState((byte)33);
                           confirmChoice = 0;
                           break;
                        }

                        if (currentState == 34) {
                           buyCount = 1;
                           setState((byte)35);
                        }
                        break;
                     case -4:
                     case 54:
                        // Moves that would leave 0..bagCapacity-1 are ignored rather than clamped.
                        // For example, with gridCols 6 and bagCapacity 20, down from 13 goes to
                        // 19, but down from 15 stays at 15.
                        itemCursor = (byte)(itemCursor + 1 < GameWorld.bagCapacity ? itemCursor + 1 : itemCursor);
                        // Any cursor move returns the detail text to its first page. Key 0 cycles
                        // the pages with wrap.
                        pageIndex = 0;
                        break;
                     case -3:
                     case 52:
                        itemCursor = (byte)(itemCursor - 1 >= 0 ? itemCursor - 1 : itemCursor);
                        pageIndex = 0;
                        break;
                     case -2:
                     case 56:
                        itemCursor = (byte)(itemCursor + gridCols < GameWorld.bagCapacity ? itemCursor + gridCols : itemCursor);
                        pageIndex = 0;
                        break;
                     case -1:
                     case 50:
                        itemCursor = (byte)(itemCursor - gridCols >= 0 ? itemCursor - gridCols : itemCursor);
                        pageIndex = 0;
                        break;
                     case 48:
                        pageIndex = (byte)(pageIndex == pageCount - 1 ? 0 : pageIndex + 1);
                        break;
                     default:
                        break;
                  }
                  break;
               case 23:
                  switch (k) {
                     case -11:
                     case -7:
                        setState((byte)31);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        // Confirm needs the leader to have a skill and bonus above 0. canLearnLong
                        // then chooses between the training screen and the fully-trained message.
                        if (GameWorld.heroes[GameWorld.partyIndices[GameWorld.partyLeader]].skill != null) {
                           if (this.canLearnLong && bonus > 0) {
                              setState((byte)48);
                           } else if (bonus > 0) {
                              showMessage(new String[]{"该技能已经修炼满了"});
                           }
                        }

                        // The page resets even when confirm opened nothing.
                        pageIndex = 0;
                        break;
                     case -4:
                     case 54:
                        GameWorld.partyLeader = (byte)(GameWorld.partyLeader == GameWorld.partyIndices.length - 1 ? 0 : GameWorld.partyLeader + 1);
                        // Changing the hero resets the skill row, since the new hero's list can be
                        // shorter.
                        itemCursor2 = 0;
                        pageIndex = 0;
                        break;
                     case -3:
                     case 52:
                        GameWorld.partyLeader = (byte)(GameWorld.partyLeader == 0 ? GameWorld.partyIndices.length - 1 : GameWorld.partyLeader - 1);
                        itemCursor2 = 0;
                        pageIndex = 0;
                        break;
                     case -2:
                     case 56:
                        // With caseCount 0 there is no row to move to. Without this guard the
                        // clamp would use -1.
                        if (this.caseCount != 0) {
                           itemCursor2 = (byte)(itemCursor2 == caseCount - 1 ? caseCount - 1 : itemCursor2 + 1);
                           pageIndex = 0;
                        }
                        break;
                     case -1:
                     case 50:
                        if (this.caseCount != 0) {
                           itemCursor2 = (byte)(itemCursor2 == 0 ? 0 : itemCursor2 - 1);
                           pageIndex = 0;
                        }
                        break;
                     case 48:
                        pageIndex = (byte)(pageIndex == pageCount - 1 ? 0 : pageIndex + 1);
                  }
                  break;
               case 24:
                  switch (k) {
                     case -7:
                        // Back works only while isAnimating is set, and it leaves listIndex at -1.
                        if (isAnimating) {
                           setState((byte)7);
                           listIndex = -1;
                        }
                        break;
                     case -6:
                     case -5:
                     case 53:
                        setState((byte)7);
                        break;
                     case -2:
                     case 56:
                        // The line is clamped to 0..helpLines.length-1. With an empty helpLines
                        // the result is -1.
                        listIndex = Math.min(listIndex + 1, helpLines.length - 1);
                        break;
                     case -1:
                     case 50:
                        listIndex = Math.max(listIndex - 1, 0);
                  }
                  break;
               case 25:
                  switch (k) {
                     case -7:
                        setState((byte)31);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        // Level-up opens only when the leader's exp has reached maxExp.
                        if (GameWorld.heroes[GameWorld.partyIndices[GameWorld.partyLeader]].exp >= GameWorld.heroes[GameWorld.partyIndices[GameWorld.partyLeader]].maxExp) {
                           setState((byte)45);
                        }
                        break;
                     case -4:
                     case 54:
                        GameWorld.partyLeader = (byte)(GameWorld.partyLeader == GameWorld.partyIndices.length - 1 ? 0 : GameWorld.partyLeader + 1);
                        break;
                     case -3:
                     case 52:
                        GameWorld.partyLeader = (byte)(GameWorld.partyLeader == 0 ? GameWorld.partyIndices.length - 1 : GameWorld.partyLeader - 1);
                  }
                  break;
               case 26:
                  switch (k) {
                     case -7:
                        setState(backState);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        switch (attrIndex) {
                           case 0:
                              setState(backState);
                              break;
                           case 1:
                              // Row 1 calls onCardChanged and stays on this screen unless
                              // confirmMax is exactly 1. In that case it goes to the confirmation
                              // screen instead.
                              if (confirmMax != 1) {
                                 onCardChanged();
                                 return;
                              }

                              setState((byte)27);
                              confirmChoice = 0;
                              break;
                           case 2:
                              setState((byte)27);
                              confirmChoice = 0;
                           }
                        break;
                     case -2:
                     case 56:
                        // The rows wrap within 0..confirmMax.
                        attrIndex = (byte)(attrIndex == confirmMax ? 0 : attrIndex + 1);
                        break;
                     case -1:
                     case 50:
                        attrIndex = (byte)(attrIndex == 0 ? confirmMax : attrIndex - 1);
                  }
                  break;
               case 27:
                  switch (k) {
                     case -6:
                     case -5:
                     case 53:
                        switch (confirmChoice) {
                           case -7:
                              setState((byte)22);
                              break;
                           case 0:
                              setState((byte)22);
                              break;
                           case 1:
                              confirmSelection();
                           }
                        break;
                     case -4:
                     case -3:
                     case 52:
                     case 54:
                        // Any horizontal key toggles the choice between 0 and 1.
                        confirmChoice = (byte)(confirmChoice == 0 ? 1 : 0);
                  }
                  break;
               case 28:
                  switch (k) {
                     case -7:
                        setState((byte)22);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        if (currentState == 28) {
                           actionPending = true;
                        }
                        break;
                     case -2:
                     case 56:
                        // bagCursor picks a party member and wraps over partyIndices.
                        bagCursor = (byte)(bagCursor == GameWorld.partyIndices.length - 1 ? 0 : bagCursor + 1);
                        break;
                     case -1:
                     case 50:
                        bagCursor = (byte)(bagCursor == 0 ? GameWorld.partyIndices.length - 1 : bagCursor - 1);
                  }
                  break;
               case 29:
                  switch (k) {
                     case -7:
                        setState((byte)21);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        // With no recipeList, confirm and the cursor keys do nothing. Only the
                        // page key still works.
                        if (recipeList != null) {
                           setState((byte)47);
                        }
                        break;
                     case -4:
                     case 54:
                        if (recipeList != null) {
                           // The cursor is clamped to the recipe list and does not wrap.
                           cursor = (byte)(cursor == recipeList.length - 1 ? recipeList.length - 1 : cursor + 1);
                        }
                        break;
                     case -3:
                     case 52:
                        if (recipeList != null) {
                           cursor = (byte)(cursor == 0 ? 0 : cursor - 1);
                        }
                        break;
                     case 48:
                        pageIndex = (byte)(pageIndex == pageCount - 1 ? 0 : pageIndex + 1);
                  }
                  break;
               case 30:
                  switch (k) {
                     case -7:
                        setState((byte)21);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        switch (equipCursor) {
                           case 0:
                              // An equipment level of 10 or more counts as the top level, and the
                              // upgrade screen is not opened.
                              if (GameWorld.heroes[GameWorld.partyIndices[GameWorld.partyLeader]].levels[equipCount][1] < 10) {
                                 setState((byte)46);
                              } else {
                                 showMessage(new String[]{"装备已升至顶级！"});
                              }
                              break;
                           case 1:
                              // With two labels or fewer there is nothing to attach, so this
                              // returns to state 21 instead of listing souls.
                              if (this.buttonLabels.length > 2) {
                                 // The soul list is filtered and its cursor reset before state 29
                                 // opens, because that screen reads cursor and recipeList.
                                 filterSouls();
                                 cursor = 0;
                                 setState((byte)29);
                              } else {
                                 setState((byte)21);
                              }
                              break;
                           case 2:
                              if (canAttachSoul()) {
                                 setState((byte)53);
                              }
                              break;
                           case 3:
                              setState((byte)21);
                              break;
                           default:
                              break;
                        }
                        break;
                     case -2:
                     case 56:
                        equipCursor = (byte)(equipCursor == buttonLabels.length - 1 ? buttonLabels.length - 1 : equipCursor + 1);
                        break;
                     case -1:
                     case 50:
                        equipCursor = (byte)(equipCursor == 0 ? 0 : equipCursor - 1);
                  }
                  break;
               case 31:
                  switch (k) {
                     case -7:
                        // Back sets gold to 7 for state 43 and resets the menu row so the next
                        // visit opens at the top.
                        setState((byte)43);
                        this.gold = 7;
                        menuCursorPos = 0;
                        break;
                     case -6:
                     case -5:
                     case 53:
                        switch (menuCursorPos) {
                           case 0:
                              // The leader is chosen for each screen before switching to it. Modes
                              // 0, 1 and 2 serve the status, equipment and skill screens.
                              game.setLeaderByMode(0);
                              setState((byte)25);
                              break;
                           case 1:
                              setState((byte)22);
                              itemCursor = 0;
                              break;
                           case 2:
                              game.setLeaderByMode(1);
                              setState((byte)21);
                              cursor = 0;
                              break;
                           case 3:
                              game.setLeaderByMode(2);
                              setState((byte)23);
                              itemCursor2 = 0;
                              break;
                           case 4:
                              setState((byte)65);
                              break;
                           case 5:
                              // Row 5 opens the formula list only when bonus is above 3. Otherwise
                              // it returns to state 3.
                              if (bonus > 3) {
                                 setState((byte)55);
                              } else {
                                 setState((byte)3);
                              }
                              break;
                           case 6:
                              setState((byte)3);
                              menuCursorPos = 0;
                              break;
                           default:
                              return;
                        }

                        return;
                     case -2:
                     case 56:
                        // The row wraps over activeSlots.length. With the six default entries the
                        // rows are 0..5, so row 6 below is reached only when activeSlots holds
                        // seven or more entries.
                        menuCursorPos = (byte)(menuCursorPos == activeSlots.length - 1 ? 0 : menuCursorPos + 1);
                        break;
                     case -1:
                     case 50:
                        menuCursorPos = (byte)(menuCursorPos == 0 ? activeSlots.length - 1 : menuCursorPos - 1);
                  }
                  break;
               case 33:
               case 35:
                  switch (k) {
                     case -7:
                        setState(backState);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        // Here choice 0 goes ahead and 1 cancels, which is the reverse of state
                        // 27, where 1 confirms.
                        switch (confirmChoice) {
                           case 0:
                              actionPending = true;
                              break;
                           case 1:
                              setState(backState);
                              confirmChoice = 0;
                           }
                        break;
                     case -4:
                     case -3:
                     case 52:
                     case 54:
                        confirmChoice = (byte)(confirmChoice == 0 ? 1 : 0);
                        break;
                     case -2:
                     case 56:
                        if (currentState == 35) {
                           // buyCount stays within 1..9 with wrap. For example, down from 1 gives
                           // 9, and up from 9 gives 1.
                           buyCount = (byte)(buyCount == 1 ? 9 : buyCount - 1);
                        }
                        break;
                     case -1:
                     case 50:
                        if (currentState == 35) {
                           buyCount = (byte)(buyCount == 9 ? 1 : buyCount + 1);
                        }
                  }
                  break;
               case 39:
                  switch (k) {
                     case -6:
                        setState((byte)7);
                        break;
                     case -2:
                     case 56:
                        // counter is neither clamped nor wrapped on this screen.
                        --counter;
                        break;
                     case -1:
                     case 50:
                        ++counter;
                  }
                  break;
               case 40:
                  // A key press here has an effect only when messageStep is 4.
                  if (messageStep == 4) {
                     messageStep = 10;
                  }
                  break;
               case 45:
                  switch (k) {
                     case -7:
                        setState((byte)25);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        setState((byte)49);
                  }
                  break;
               case 46:
                  switch (k) {
                     case -7:
                        setState((byte)21);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        // The confirm is taken only when the hero can pay for it.
                        if (canAffordSpirit(GameWorld.heroes[GameWorld.partyIndices[GameWorld.partyLeader]])) {
                           setState((byte)50);
                        }
                  }
                  break;
               case 47:
                  switch (k) {
                     case -7:
                        setState((byte)29);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        setState((byte)51);
                  }
                  break;
               case 48:
                  switch (k) {
                     case -11:
                     case -7:
                        setState((byte)23);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        if (canAffordTrain()) {
                           setState((byte)52);
                        }
                  }
                  break;
               case 53:
                  switch (k) {
                     case -7:
                        setState((byte)21);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        setState((byte)54);
                  }
                  break;
               case 55:
                  switch (k) {
                     case -7:
                        setState((byte)31);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        // A formula is usable only when its flag is 1. formulaIndex wraps over
                        // GameWorld.flags.
                        if (GameWorld.flags[formulaIndex] == 1) {
                           setState((byte)56);
                        } else {
                           showMessage(new String[]{"尚未学会这个配方"});
                        }
                        break;
                     case -2:
                     case 56:
                        formulaIndex = (byte)(formulaIndex == GameWorld.flags.length - 1 ? 0 : formulaIndex + 1);
                        break;
                     case -1:
                     case 50:
                        formulaIndex = (byte)(formulaIndex == 0 ? GameWorld.flags.length - 1 : formulaIndex - 1);
                  }
                  break;
               case 56:
                  switch (k) {
                     case -7:
                        setState((byte)55);
                        break;
                     case -6:
                     case -5:
                     case 53:
                        if (hasRecipeMaterials()) {
                           setState((byte)57);
                        }
                  }
                  break;
               case 65:
                  switch (k) {
                     case -7:
                        // Back returns to state 43, with gold set to 7, when that is where this
                        // screen was opened from. Otherwise it returns to the menu.
                        if (backState == 43) {
                           setState((byte)43);
                           this.gold = 7;
                        } else {
                           setState((byte)31);
                        }
                        break;
                     case -4:
                     case 54:
                        if (pageIndex < pageCount - 1) {
                           ++pageIndex;
                        }
                        break;
                     case -3:
                     case 52:
                        if (pageIndex > 0) {
                           --pageIndex;
                        }
                  }
                  break;
               case 98:
                  switch (k) {
                     case -7:
                        if (GameWorld.hasPending) {
                           setState((byte)18);
                        } else {
                           setState((byte)7);
                        }
                        break;
                     case -6:
                     case -5:
                     case 53:
                        selectItem(this.optionIds[counter]);
                        break;
                     case -2:
                     case 56:
                        // difficulty doubles as the number of rows on this screen, so optionIds
                        // needs at least difficulty entries. With the default of 2, counter cycles
                        // between 0 and 1.
                        counter = counter == difficulty - 1 ? 0 : counter + 1;
                        break;
                     case -1:
                     case 50:
                        counter = counter == 0 ? difficulty - 1 : counter - 1;
                  }
                  break;
               case 99:
                  switch (k) {
                     case -7:
                        // Once endReached is set, back no longer rolls the purchase back.
                        if (!this.endReached) {
                           rollbackPurchase();
                        }
                        break;
                     case -6:
                        // endReached is set only when this key is pressed on the last page.
                        if (pageIndex == pageCount - 1) {
                           this.endReached = true;
                        }
                        break;
                     case -4:
                     case 54:
                        if (pageIndex < pageCount - 1) {
                           ++pageIndex;
                        }
                        break;
                     case -3:
                     case 52:
                        if (pageIndex > 0) {
                           --pageIndex;
                        }
                  }
                  break;
               case 115:
                  switch (k) {
                     case -7:
                        setState((byte)2);
                        break;
                     case -6:
                        GameMIDlet.instance.launchDownload(counter);
                        break;
                     case -4:
                     case 54:
                        // Changing the title resets mapIndex.
                        mapIndex = 0;
                        // counter wraps over the four bookTitles entries, and the left soft key
                        // passes it to launchDownload.
                        counter = counter == this.bookTitles.length - 1 ? 0 : counter + 1;
                        break;
                     case -3:
                     case 52:
                        mapIndex = 0;
                        counter = counter == 0 ? this.bookTitles.length - 1 : counter - 1;
                  }
                  break;
               default:
                  break;
            }
         }
      }

   }
}
