/*
 * Drives a side-scrolling fighting game and its menus on a 176 by 208 area. update and paint
 * dispatch on the shared BaseMidlet.state value: 1 main menu, 2 skill list, 3 random event, 4
 * loading, 5 play, 6 intro, 7 level end, 8 defeat, 9 reward and 10 credits. Every fighter, effect
 * and item is a short[] sprite from Painter, held by index in the units Vector; slot [20] tells
 * the three apart, and the other slots hold position, state, health, timers and list links. In
 * play, updatePlay runs input, updateUnits (choose each unit's next state), moveUnits (apply
 * movement and animation), updateCamera and updateSpawns, in that order. drawWorld paints
 * background layers, then units along a list kept sorted by y. Text boxes, gauges and counters are
 * drawn through the drawText, drawBar and drawCustom callbacks, and high scores and a sound flag
 * persist through GameStore.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

import cylalio.game.gmm.direct.TileMap;
import cylalio.mobile.GameStore;
import cylalio.mobile.Renderer;
import cylalio.mobile.nokia.n60m2.BaseMidlet;

/**
 * All game state lives in instance and static fields. update and tick advance it, and paint and
 * the Renderer callbacks draw it, but callbacks such as drawCustom and drawText also spawn units
 * and change health and score while painting.
 */
public final class GameScreen extends BaseScreen implements Renderer
{
  /**
   * Returns -1; initMenu later sets BaseMidlet.state to 1, the main menu.
   */
  public final int getInitialState ()
  {
    return -1;
  }

  public final boolean readData (DataInputStream dis) throws Exception
  {
    dis.readShort();
    TileMap.readStringArray(dis);
    return true;
  }

  // Callback for custom frame parts: draws counters, gauges and spawns effects
  public final void drawCustom (Graphics g, short[] sprite, int x, int y, int dx, int dy, int type)
  {
    // Type 1 fires a kind 6 shot owned by the player from the part's position. The animation is 0
    // or 1 by the parity of sprite[4], which this code uses throughout as the facing, odd moving
    // toward +x.
    if (type == 1)
    {
      spawnProjectile(6, units.indexOf(player), sprite[1] + dx, sprite[2] + dy, sprite[4] % 2 + 0);
    }
    else if (type == 5)
    {
      // Types 5, 6 and 7 are the three gem slots: slot n shows the lit frame 2 when player[59]
      // exceeds n - 5, otherwise the empty frame 1. Example: with two gems, types 5 and 6 are lit
      // and type 7 is empty.
      if (player[59] > 0)
      {
        painter.drawFrame(g, sprite, dx, dy, 25, 2, 0);
      }
      else
      {
        painter.drawFrame(g, sprite, dx, dy, 25, 1, 0);
      }
    }
    else if (type == 6)
    {
      if (player[59] > 1)
      {
        painter.drawFrame(g, sprite, dx, dy, 25, 2, 0);
      }
      else
      {
        painter.drawFrame(g, sprite, dx, dy, 25, 1, 0);
      }
    }
    else if (type == 7)
    {
      if (player[59] > 2)
      {
        painter.drawFrame(g, sprite, dx, dy, 25, 2, 0);
      }
      else
      {
        painter.drawFrame(g, sprite, dx, dy, 25, 1, 0);
      }
    }
    else if (type == 8)
    {
      // Digits are drawn right to left: offset first moves left by the digit's width, then the
      // digit is drawn, so the number ends at the part's position. Example: level 12 draws 2 at
      // minus its own width, then 1 further left. The do-while prints a single 0 for a zero value.
      int level = player[54];
      int offset = 0;

      do
      {
        short[] digit = painter.getPart(24, level % 10, 0, 0);
        offset -= painter.getAttr(digit, 6);
        painter.drawFrame(g, null, dx + offset, dy, 24, level % 10, 0);
      }
      while ((level /= 10) != 0);
    }
    else if (type == 9)
    {
      // A negative score is written back as 0 here, so this changes the field itself, not just the
      // shown value.
      if (score < 0)
      {
        score = 0;
      }

      int value = score;
      int offset = 0;

      do
      {
        short[] digit = painter.getPart(24, value % 10, 0, 0);
        offset -= painter.getAttr(digit, 6);
        painter.drawFrame(g, null, dx + offset, dy, 24, value % 10, 0);
      }
      while ((value /= 10) != 0);
    }
    else if (type == 10 || type == 11)
    {
      // Types 10 and 11 launch a chain, a type 9 unit, from an owner in chain mode ([63] 0). [62]
      // counts launches and stops them at two, while [61] counts the owner's chains still alive;
      // moveUnits decrements [61] when a chain is removed.
      if (sprite[63] == 0 && sprite[62] < 2)
      {
        // The chain gets hp 200, attack 12, xp 6, score 20, mode 2 and group 0. Its [58] stays -1,
        // so removing it leaves area counts unchanged.
        short[] chain = createUnit(19, 9, 2, 49, sprite[1] + dx, sprite[2] + dy, 200, 12, 6, 20, 0);
        painter.setAnimation(chain, type - 10, 1, 0, -1, 0);
        chain[63] = (short)units.indexOf(sprite);
        short[] link = painter.getPart(19, 2, 0, 0);
        // [37], the chain's x step, is set to one link width, so each extension step in moveUnits
        // adds exactly one link.
        chain[37] = (short)painter.getAttr(link, 6);
        // [64] keeps the vertical offset from the owner; type 12 uses it to keep the chain at the
        // owner's y.
        chain[64] = (short)dy;
        // The chain extends [62] = 7 steps, then retracts. Example: links 10 px wide reach 70 px
        // before pulling back.
        chain[62] = 7;
        sprite[62]++;
        sprite[61]++;
      }
    }
    else if (type == 12)
    {
      short[] owner;

      // Type 12 is drawn for a chain while its owner is alive and still in chain mode. An owner
      // slot emptied by removeUnit reads as null and skips all of this.
      if ((owner = (short[])units.elementAt(sprite[63])) != null && owner[63] == 0)
      {
        // While extending or retracting (state 2), [61] links are drawn from the chain's screen x
        // toward +x, one link width apart, and the method returns before the follow logic below.
        if (sprite[30] == 2)
        {
          short[] link = painter.getPart(19, 2, 0, 0);
          short linkWidth = painter.getAttr(link, 6);

          for (int k = 0; k < sprite[61]; k++)
          {
            // Subtracting the last layer's offset turns the world x into a screen x, as drawWorld
            // does for units.
            painter.drawFrameAt(g, sprite, -super.grid[super.layers.length - 1][0] + sprite[1] + dx + k * linkWidth,
                                sprite[2] + dy, 19, 2, 0, 0);
          }

          return;
        }

        // Otherwise the chain stays attached: its y follows the owner plus the saved offset. Once
        // the owner enters state 2, the chain starts extending in direction 1.
        sprite[2] = (short)(owner[2] + sprite[64]);

        if (owner[30] == 2)
        {
          sprite[30] = 2;
          sprite[31] = 1;
        }
      }
    }
    else if (type == 13 || type == 14)
    {
      // Types 13 and 14 fire a kind 5 shot once the owner has switched to mode 1 ([63], set in
      // moveUnits when its last chain is removed) and its animation is done. The shot frees the
      // owner to walk again when its own animation ends.
      if (sprite[63] == 1 && Painter.isAnimationDone(sprite))
      {
        spawnProjectile(5, units.indexOf(sprite), sprite[1] + dx, sprite[2] + dy, type + 2);
      }
    }
    else if (type == 15 || type == 16)
    {
      // Types 15 and 16 fire a kind 8 shot with animation 8 or 9; moveUnits slides it 10 px per
      // frame for a number of frames equal to one twentieth of the lane width.
      spawnProjectile(8, units.indexOf(player), sprite[1] + dx, sprite[2] + dy, type - 15 + 8);
    }
    else if (type == 17 || type == 18)
    {
      // Types 17 and 18 fire a kind 9 shot from the player's own position, whatever part triggered
      // it; fireShots applies the value of the skill in use to enemies it hits.
      spawnProjectile(9, units.indexOf(player), player[1] + dx, player[2] + dy, type - 17 + 6);
    }
    else if (type == 19)
    {
      // The combo count appears from 3 hits up, right-aligned like the other counters, using digit
      // set 22.
      if (player[69] > 2)
      {
        int offset = 0;
        int combo = player[69];

        do
        {
          short[] digit = painter.getPart(22, combo % 10, 0, 0);
          offset -= painter.getAttr(digit, 6);
          painter.drawFrame(g, null, dx + offset, dy, 22, combo % 10, 0);
        }
        while ((combo /= 10) != 0);
      }
    }
    else if (type == 20)
    {
      if (player[69] > 2)
      {
        // Frame 10 of set 22 is drawn at the part under the same 3-hit threshold as the count.
        painter.drawFrame(g, null, dx, dy, 22, 10, 0);
      }
    }
    else if (type == 21)
    {
      // The sprite is created once at the first call. Every path into a new loading screen nulls
      // loadingEscort, so each load makes a fresh one.
      if (loadingEscort == null)
      {
        loadingEscort = painter.createSprite(dx, dy, 11, 3, 2, 0, -1, 0);
      }
    }
    else if (type == 22)
    {
      // Created once at its first call and kept for later event screens.
      if (subtitleFrame == null)
      {
        subtitleFrame = painter.createSprite(x + dx, y + dy, 28, 4, 1, 0, -1, 0);
      }
    }
    else if (type == 24)
    {
      // In the event state the frame shows once waitingChoice is false, which updateEvent sets
      // when advanceText has revealed the whole text. On the main menu it is always drawn.
      if (BaseMidlet.state == 3)
      {
        if (!waitingChoice)
        {
          painter.drawFrame(g, null, x + dx, y + dy, 23, 1, 0);
        }
      }
      else if (BaseMidlet.state == 1)
      {
        painter.drawFrame(g, null, x + dx, y + dy, 23, 1, 0);
      }
    }
    else if (type == 30)
    {
      // Types 30 to 33 print the score, level bonus, level cost and their total with digit set 22.
      // Type 33 shows the score that updateEnding stores after the tally. Example: on level 0 with
      // score 800 it shows 800 + 500 + 1000 = 2300.
      int value = score;
      int offset = 0;

      do
      {
        short[] digit = painter.getPart(22, value % 10, 0, 0);
        offset -= painter.getAttr(digit, 6);
        painter.drawFrame(g, null, dx + offset, dy, 22, value % 10, 0);
      }
      while ((value /= 10) != 0);
    }
    else if (type == 31)
    {
      int value = levelBonus[levelIndex];
      int offset = 0;

      do
      {
        short[] digit = painter.getPart(22, value % 10, 0, 0);
        offset -= painter.getAttr(digit, 6);
        painter.drawFrame(g, null, dx + offset, dy, 22, value % 10, 0);
      }
      while ((value /= 10) != 0);
    }
    else if (type == 32)
    {
      int value = levelCost[levelIndex];
      int offset = 0;

      do
      {
        short[] digit = painter.getPart(22, value % 10, 0, 0);
        offset -= painter.getAttr(digit, 6);
        painter.drawFrame(g, null, dx + offset, dy, 22, value % 10, 0);
      }
      while ((value /= 10) != 0);
    }
    else if (type == 33)
    {
      int value = levelCost[levelIndex] + levelBonus[levelIndex] + score;
      int offset = 0;

      do
      {
        short[] digit = painter.getPart(22, value % 10, 0, 0);
        offset -= painter.getAttr(digit, 6);
        painter.drawFrame(g, null, dx + offset, dy, 22, value % 10, 0);
      }
      while ((value /= 10) != 0);
    }
    else if (type == 100)
    {
      // Type 100 draws the gem cost of the skill under the list cursor, one icon per gem, lit
      // while the player holds that many. offset moves right by each icon's width, and
      // menuOffsetY, set by drawText id 60, puts the row beside the selected entry, so menuLayout
      // must already exist. Example: a row costing 2 with one gem held draws one lit icon and one
      // empty icon.
      int offset = 0;
      int[] entry = (int[])ownedSkills.elementAt(menuLayout[0]);

      for (int k = 0; k < skillTable[entry[0]][1]; k++)
      {
        if (player[59] > k)
        {
          painter.drawFrame(g, sprite, offset + x + dx, menuOffsetY + y + dy, 25, 2, 0);
          short[] gem = painter.getPart(25, 2, 0, 0);
          offset += painter.getAttr(gem, 6);
        }
        else
        {
          painter.drawFrame(g, sprite, offset + x + dx, menuOffsetY + y + dy, 25, 1, 0);
          short[] gem = painter.getPart(25, 1, 0, 0);
          offset += painter.getAttr(gem, 6);
        }
      }
    }
    else if (type == 101)
    {
      // Type 101 runs once: the first time the player holds a gem, it places the bubble at this
      // part and marks reward 0 taken. clampToLane switches to the reward state on the same
      // condition but leaves rewardTaken[0] to this callback.
      if (!rewardTaken[0] && player[59] > 0)
      {
        if (bubble == null)
        {
          bubble = painter.createSprite(x + dx, y + dy, 28, 2, 2, 0, -1, 2);
        }
        else
        {
          bubble[1] = (short)(x + dx);
          bubble[2] = (short)(y + dy);
          painter.setAnimation(bubble, 2, 2, 0, -1, 2);
        }

        rewardTaken[0] = true;
      }
    }
    else if (type == 102)
    {
      // Type 102 shows an icon for each running timer, [62] and [63]. When both run, the second
      // shifts right by the first icon's width so the two sit side by side.
      boolean shown = false;

      if (player[62] > 0)
      {
        shown = true;
        painter.drawFrame(g, null, x + dx, y + dy, 20, 0, 0);
      }

      if (player[63] > 0)
      {
        short shift = 0;

        if (shown)
        {
          short[] icon = painter.getPart(20, 0, 0, 0);
          shift = painter.getAttr(icon, 6);
        }

        painter.drawFrame(g, null, x + dx + shift, y + dy, 20, 1, 0);
      }
    }
  }

  // Callback for gauges: clips the bar frame to the filled width
  public final void drawBar (Graphics g, short[] sprite, int x, int width, int type)
  {
    // Each bar draws its full frame through a clip as wide as the filled share, then restores the
    // 176 by 208 clip. Example for type 3: health 45 of 100 on a 60 px bar fills 45 * 60 / 100 =
    // 27 px. Integer division drops fractions, so a share under one pixel draws nothing.
    if (type == 3)
    {
      int filled;

      if ((filled = player[32] * width / player[33]) > 0)
      {
        painter.setClip(x, 0, filled, 208);
        painter.drawFrame(g, sprite, 0, 0, 25, 3, 0);
        painter.setClip(0, 0, 176, 208);
      }
    }
    else if (type == 4)
    {
      int filled;

      // Type 4 is the gem gauge [57] out of its maximum [58]; a full gauge turns into a gem
      // elsewhere and restarts at 0.
      if ((filled = player[57] * width / player[58]) > 0)
      {
        painter.setClip(x, 0, filled, 208);
        painter.drawFrame(g, sprite, 0, 0, 25, 4, 0);
        painter.setClip(0, 0, 176, 208);
      }
    }
    else if (type == 5)
    {
      // At the top level xpToNextLevel holds 0, so the experience bar is skipped there rather than
      // dividing by zero.
      if (xpToNextLevel[player[54] - 1] <= 0)
      {
        return;
      }

      int filled;

      if ((filled = player[55] * width / xpToNextLevel[player[54] - 1]) > 0)
      {
        painter.setClip(x, 0, filled, 208);
        painter.drawFrame(g, sprite, 0, 0, 25, 5, 0);
        painter.setClip(0, 0, 176, 208);
      }
    }
    else if (type == 6)
    {
      int filled;

      // Type 6 is the escort's health [32] out of [33]; type 7 below is the loading progress.
      if ((filled = escort[32] * width / escort[33]) > 0)
      {
        painter.setClip(x, 0, filled, 208);
        painter.drawFrame(g, sprite, 0, 0, 31, 1, 0);
        painter.setClip(0, 0, 176, 208);
      }
    }
    else if (type == 7)
    {
      int filled;

      // loadingTimer runs from 0 to 50 in updateLoading, so the bar is full at 50.
      if ((filled = loadingTimer * width / 50) > 0)
      {
        painter.setClip(x, 0, filled, 208);
        painter.drawFrame(g, sprite, 0, 0, 30, 3, 0);
        painter.setClip(0, 0, 176, 208);
      }
    }
  }

  // Callback for text boxes; the first call of a box builds its layout, later calls draw it
  public final void drawText (Graphics g, int group, int x, int y, int dx, int dy, int width, int height,
      int fontFace, int fontStyle, int fontSize, int textColor, int anchor, int id)
  {
    // Id 60 is the skill list. Cached lines are reused while their count matches ownedSkills and
    // poolChanged is clear. A level-up adds an entry, and rollEvent sets poolChanged after placing
    // an upgrade; either forces a rebuild on the next call.
    if (id == 60)
    {
      if (menuItems != null && menuItems.length == ownedSkills.size() && !poolChanged)
      {
        int[] metrics = getFontMetrics();
        painter.drawLines(g, menuItems, x + dx, y + dy, width, height, menuLayout[11], menuLayout[10],
                          fontFace, fontStyle, fontSize, textColor, anchor);
        // menuOffsetY is the cursor's row within the visible window times metrics[7]. drawCustom
        // type 100 reuses it to place the gem row beside the selected entry.
        menuOffsetY = (menuLayout[0] - menuLayout[11]) * metrics[7];
        // The selected entry is drawn a second time on top, in the face, style, size and color
        // that id 61 captured.
        Painter.drawString(g, menuItems[menuLayout[0]], x + dx, menuOffsetY + y + dy,
                           selectedFace, selectedStyle, selectedSize, selectedColor, anchor);
        return;
      }

      // On the rebuild path nothing is drawn on this call, and the new layout puts the cursor back
      // on row 0.
      poolChanged = false;
      menuItems = new String[ownedSkills.size()];

      for (int i = 0; i < ownedSkills.size(); i++)
      {
        int[] entry = (int[])ownedSkills.elementAt(i);
        menuItems[i] = painter.texts[group][entry[0]];
      }

      menuLayout = buildTextLayout(super.font, getFontMetrics(), menuItems, width, height, false, 0);
    }
    else if (id == 61)
    {
      // Id 61 records its font settings only while menuLayout is null, so they are captured before
      // the first list layout and then kept.
      if (menuLayout == null)
      {
        selectedSize = fontSize;
        selectedColor = textColor;
        selectedFace = fontFace;
        selectedStyle = fontStyle;
      }
    }
    else if (id == 62)
    {
      // Id 62 in the event state: the first call rolls the event, which applies its health, score
      // or skill effect during painting, then wraps the text and builds a reveal layout. Later
      // calls draw the revealed part.
      if (BaseMidlet.state == 3)
      {
        if (!textReady)
        {
          rollEvent();
          pendingText = new String[1];

          // A skill outcome uses text group 10 by upgrade number. The others use group 9, which
          // holds two variants per outcome at [1] * 2 and [1] * 2 + 1. Example: outcome 3 picks
          // entry 6 or 7.
          if (rollResult[0] == 0)
          {
            pendingText[0] = painter.texts[10][rollResult[1]];
          }
          else
          {
            int pick = GameStore.random(2);
            pendingText[0] = painter.texts[9][rollResult[1] * 2 + pick];
          }

          pendingText = wrapText(super.font, pendingText, width, false);
          textLayout = buildMenuLayout(super.font, getFontMetrics(), pendingText, width, height, charDelay, lineDelay, 0);
          textReady = true;
          return;
        }

        drawTextLines(g, pendingText, textLayout, x + dx, y + dy, fontFace, fontStyle, fontSize, textColor);
      }
      else if (BaseMidlet.state == 1)
      {
        // On the main menu, entries 3 to 6 show texts 1 to 4 as scrollable pages. handleMainMenu
        // clears infoReady when leaving a page, so the next page builds its own layout.
        int[] entry = (int[])mainMenu.elementAt(menuIndex);

        if (entry[0] == 3)
        {
          if (infoLayout != null && infoReady)
          {
            painter.drawLines(g, pendingText, x + dx, y + dy, width, height, infoLayout[11], infoLayout[10],
                              fontFace, fontStyle, fontSize, textColor, anchor);
            return;
          }

          pendingText = new String[1];
          pendingText = wrapText(super.font, painter.texts[1], width, false);
          infoLayout = buildTextLayout(super.font, getFontMetrics(), pendingText, width, height, false, 0);
          infoReady = true;
        }
        else if (entry[0] == 4)
        {
          if (infoLayout != null && infoReady)
          {
            painter.drawLines(g, pendingText, x + dx, y + dy, width, height, infoLayout[11], infoLayout[10],
                              fontFace, fontStyle, fontSize, textColor, anchor);
            return;
          }

          infoReady = true;
          pendingText = new String[1];
          pendingText = wrapText(super.font, painter.texts[2], width, false);
          infoLayout = buildTextLayout(super.font, getFontMetrics(), pendingText, width, height, false, 0);
        }
        else if (entry[0] == 5)
        {
          if (infoLayout != null && infoReady)
          {
            painter.drawLines(g, pendingText, x + dx, y + dy, width, height, infoLayout[11], infoLayout[10],
                              fontFace, fontStyle, fontSize, textColor, anchor);
            return;
          }

          infoReady = true;
          pendingText = new String[1];
          pendingText = wrapText(super.font, painter.texts[3], width, false);
          infoLayout = buildTextLayout(super.font, getFontMetrics(), pendingText, width, height, false, 0);
        }
        else if (entry[0] == 6)
        {
          if (infoLayout != null && infoReady)
          {
            // Page 6 prints the high scores as a second column 58 px to the right of the labels,
            // following the same scroll window.
            String[] lines = new String[highScores.length];

            for (int i = 0; i < highScores.length; i++)
            {
              lines[i] = highScores[i] + "";
            }

            painter.drawLines(g, pendingText, x + dx, y + dy, width, height, infoLayout[11], infoLayout[10],
                              fontFace, fontStyle, fontSize, textColor, anchor);
            painter.drawLines(g, lines, x + dx + 58, y + dy, width, height, infoLayout[11], infoLayout[10],
                              fontFace, fontStyle, fontSize, textColor, anchor);
            return;
          }

          infoReady = true;
          pendingText = new String[1];
          pendingText = wrapText(super.font, painter.texts[4], width, false);
          infoLayout = buildTextLayout(super.font, getFontMetrics(), pendingText, width, height, false, 0);
        }
      }
    }
    else if (id == 63)
    {
      // Id 63 shows the line for the current intro step; updateIntro clears introTextReady at each
      // step so the next call builds the next line.
      if (!introTextReady)
      {
        pendingText = new String[1];
        pendingText[0] = painter.texts[8][introStep];
        pendingText = wrapText(super.font, pendingText, width, false);
        textLayout = buildMenuLayout(super.font, getFontMetrics(), pendingText, width, height, charDelay, lineDelay, 0);
        introTextReady = true;
        return;
      }

      drawTextLines(g, pendingText, textLayout, x + dx, y + dy, fontFace, fontStyle, fontSize, textColor);
    }
    else if (id == 64)
    {
      // Id 64 draws every line of text group 14 at once, with no wrapping, layout or scrolling.
      painter.drawLines(g, painter.texts[14], x + dx, y + dy, width, height, 0, painter.texts[14].length,
                        fontFace, fontStyle, fontSize, textColor, anchor);
    }
    else if (id == 65)
    {
      // Id 65 builds the reward text for rewardType and sets rewardTextPending, which lets
      // updateReward start revealing it.
      if (!rewardTextReady)
      {
        pendingText = new String[1];
        pendingText[0] = painter.texts[13][rewardType];
        pendingText = wrapText(super.font, pendingText, width, false);
        textLayout = buildMenuLayout(super.font, getFontMetrics(), pendingText, width, height, charDelay, lineDelay, 0);
        rewardTextReady = true;
        rewardTextPending = true;
        return;
      }

      drawTextLines(g, pendingText, textLayout, x + dx, y + dy, fontFace, fontStyle, fontSize, textColor);
    }
    else if (id == 111)
    {
      // Id 111 starts the credits just below the box's bottom edge. updateCredits moves creditsY
      // up each frame and stops scrolling once creditsY + creditsHeight reaches 104.
      if (!creditsStarted)
      {
        int[] metrics = getFontMetrics();
        creditsLines = wrapText(super.font, painter.texts[7], width, false);
        creditsHeight = creditsLines.length * metrics[7];
        creditsY = y + dy + height;
        creditsStarted = true;
        return;
      }

      painter.drawLines(g, creditsLines, x + dx, creditsY, width, height, 0, creditsLines.length,
                        fontFace, fontStyle, fontSize, textColor, anchor);
    }
    else if (id == 112 && messageShown)
    {
      // Id 112 is drawn only after a group 2 unit dies and sets messageShown; updatePlay advances
      // its text and clears both flags when it is fully shown.
      if (!messageReady)
      {
        pendingText = new String[1];
        pendingText[0] = painter.texts[15][levelIndex];
        pendingText = wrapText(super.font, pendingText, width, false);
        textLayout = buildMenuLayout(super.font, getFontMetrics(), pendingText, width, height, charDelay, lineDelay, 0);
        messageReady = true;
        return;
      }

      drawTextLines(g, pendingText, textLayout, x + dx, y + dy, fontFace, fontStyle, fontSize, textColor);
    }
  }

  /**
   * Builds one scroll lane per background layer as {offset, remainder, units per pixel, limit}.
   * The camera feeds 100 units per screen pixel, so a layer moves (layer width - 176) / (map width
   * - 176) pixels per camera pixel. Example: map 976 and layer 576 give [2] = 800 * 100 / 400 =
   * 200, half speed; a layer as wide as the map gets 100, full speed.
   */
  private static int[][] buildScrollRatios (int width, int[] layerWidths)
  {
    int[][] ratios = new int[layerWidths.length][4];

    for (int i = 0; i < layerWidths.length; i++)
    {
      ratios[i][0] = 0;
      ratios[i][1] = 0;
      ratios[i][2] = (width - 176) * 100 / (layerWidths[i] - 176);
      ratios[i][3] = width - 176;
    }

    return ratios;
  }

  // Moves all layers by the given amount and pulls back any overshoot past the layer ends
  private int scrollLayers (int[][] lanes, int delta)
  {
    int overshoot = 0;

    for (int k = 0; k < lanes.length; k++)
    {
      // The remainder [1] is kept in units of [2]. The two loops bring it back into 0 to [2] - 1
      // and move whole pixels into the offset [0].
      lanes[k][1] += delta;

      while (lanes[k][1] < 0)
      {
        lanes[k][0]--;
        lanes[k][1] += lanes[k][2];
      }

      while (lanes[k][1] >= lanes[k][2])
      {
        lanes[k][0]++;
        lanes[k][1] -= lanes[k][2];
      }

      // excess is a lane's total position in units beyond either end: negative below 0, positive
      // past the limit [3]. The farthest overshoot across all lanes is kept and undone below, so
      // every layer stops together.
      if (lanes[k][0] < 0)
      {
        int excess;

        if ((excess = lanes[k][0] * lanes[k][2] + lanes[k][1]) < overshoot)
        {
          overshoot = excess;
        }
      }
      else
      {
        int excess;

        if (lanes[k][0] >= lanes[k][3]
            && (excess = (lanes[k][0] - lanes[k][3]) * lanes[k][2] + lanes[k][1]) > overshoot)
        {
          overshoot = excess;
        }
      }
    }

    if (overshoot != 0)
    {
      // Example: one lane at [0] 0, [1] 50, [2] 100 scrolled by -300 ends at [0] -3, [1] 50, an
      // excess of -250. The recursive call adds 250, bringing it back to 0 and 0, and the result
      // is -50, the movement actually made.
      return delta + scrollLayers(lanes, -overshoot);
    }

    return delta;
  }

  // Stores the bounding box of the given collision part as left, right, top, bottom at offset
  private boolean updateFrameBox (short[] unit, int offset, int role)
  {
    short first;
    short[] box;

    // Box entries from boxStart[unit[7]] to boxEnd[unit[7]] belong to the unit's current frame.
    // role picks one of them, and only a kind 17 part counts. A unit whose [7] is -1 has no boxes.
    if (unit[7] != -1 && (first = painter.boxStart[unit[7]]) + role <= painter.boxEnd[unit[7]]
        && (box = painter.boxes[first + role]) != null && painter.getAttr(box, 0) == 17)
    {
      // Part offsets are relative to the unit, giving left, right, top and bottom in world pixels.
      // Example: a unit at (100, 50) with a part at (-8, -30), 16 by 30, gives 92 to 108 and 20 to
      // 50.
      unit[offset + 0] = (short)(unit[1] + painter.getAttr(box, 1));
      unit[offset + 2] = (short)(unit[2] + painter.getAttr(box, 2));
      unit[offset + 1] = (short)(unit[offset + 0] + painter.getAttr(box, 3));
      unit[offset + 3] = (short)(unit[offset + 2] + painter.getAttr(box, 4));
      return true;
    }

    // A missing box is stored inverted (left 32767, right -32768), which fails boxesOverlap
    // against any ordinary box; checkMelee and isItemHit read left 32767 as the end of the role
    // list.
    unit[offset + 0] = 32767;
    unit[offset + 1] = -32768;
    unit[offset + 2] = 32767;
    unit[offset + 3] = -32768;
    return false;
  }

  private static boolean boxesOverlap (short[] a, int i, short[] b, int j)
  {
    // Slots run left, right, top, bottom from offsets i and j. Edges are inclusive, so boxes that
    // only touch still count as overlapping.
    if (a[i + 0] <= b[j + 1] && a[i + 1] >= b[j + 0]
        && a[i + 2] <= b[j + 3] && a[i + 3] >= b[j + 2])
    {
      return true;
    }

    return false;
  }

  /**
   * Each layer's pieces are built for that layer's own width; a layer with no definitions gets
   * null from fillLayer, which drawWorld skips.
   */
  private int[][][] buildLayouts (int[] widths, int[][][] defs)
  {
    int[][][] layouts = new int[defs.length][][];

    for (int i = 0; i < defs.length; i++)
    {
      layouts[i] = fillLayer(widths[i], defs[i]);
    }

    return layouts;
  }

  // Fills a layer of the given length with randomly picked background pieces
  private int[][] fillLayer (int length, int[][] defs)
  {
    Vector vector = new Vector();
    int pos = 0;

    // With no definitions there is nothing to place, so the layer is null.
    if (defs.length == 0)
    {
      return null;
    }

    while (pos < length)
    {
      int pick = -1;
      // Weighted pick: defs[i][1] are weights out of 100, subtracted from a roll of 0 to 99 until
      // one covers what is left. Example: weights 30 and 70 with roll 50 skip entry 0 (50 > 30)
      // and take entry 1 (20 <= 70).
      int roll = GameStore.random(100);

      for (int i = 0; i < defs.length; i++)
      {
        if (roll <= defs[i][1])
        {
          pick = i;
          break;
        }

        roll -= defs[i][1];
      }

      if (pick != -1)
      {
        int animSet = BaseScreen.pieceSprites[defs[pick][0]][0];
        int anim = BaseScreen.pieceSprites[defs[pick][0]][1];
        int frameCount = painter.getLastFrame(animSet, anim) + 1;
        int mode = BaseScreen.pieceSprites[defs[pick][0]][2];
        int lastFrame = -1;
        boolean repeat = false;

        do
        {
          int frame = 0;

          // Mode 0 places one random frame. Mode 1 places frame 0 and then random frames from 1
          // upward until the last frame has been placed, giving a run that ends with that frame.
          if (mode == 0)
          {
            frame = GameStore.random(frameCount);
          }
          else if (mode == 1)
          {
            if (lastFrame == -1)
            {
              frame = 0;
            }
            else
            {
              if (lastFrame == frameCount - 1)
              {
                break;
              }

              frame = GameStore.random(frameCount - 1) + 1;
            }

            repeat = true;
          }

          short[] box;
          // A piece's width comes from the union box of its frame; pieces are laid end to end as
          // {start, end, set, animation, frame}.
          int pieceWidth = (box = buildFrameBox(animSet, anim, frame))[2] - box[0];
          int[] piece;
          (piece = new int[5])[0] = pos;
          piece[1] = pos + pieceWidth;
          piece[2] = (short)animSet;
          piece[3] = (short)anim;
          piece[4] = (short)frame;
          vector.addElement(piece);
          pos = piece[1];
          lastFrame = frame;
        }
        while (repeat);
      }
    }

    int[][] pieces = new int[vector.size()][];

    for (int i = 0; i < vector.size(); i++)
    {
      pieces[i] = (int[])vector.elementAt(i);
    }

    return pieces;
  }

  /**
   * Computes the union of all part boxes of one frame as {left, top, right, bottom}, inclusive.
   * Kind 17 parts keep their box in attributes 1 to 4, other parts in 2, 3, 6 and 7. The box
   * starts at zero on every side, so the union includes the frame origin.
   */
  private short[] buildFrameBox (int animSet, int anim, int frame)
  {
    short[] box = new short[4];
    int count = painter.getPartCount(animSet, anim, frame);

    for (int i = 0; i < count; i++)
    {
      short[] part;

      if ((part = painter.getPart(animSet, anim, frame, i)) == null)
      {
        continue;
      }

      short left;
      short top;
      short right;
      short bottom;

      if (painter.getAttr(part, 0) == 17)
      {
        left = painter.getAttr(part, 1);
        top = painter.getAttr(part, 2);
        right = (short)(left + painter.getAttr(part, 3) - 1);
        bottom = (short)(top + painter.getAttr(part, 4) - 1);
      }
      else
      {
        left = painter.getAttr(part, 2);
        top = painter.getAttr(part, 3);
        right = (short)(left + painter.getAttr(part, 6) - 1);
        bottom = (short)(top + painter.getAttr(part, 7) - 1);
      }

      if (left < box[0])
      {
        box[0] = left;
      }

      if (top < box[1])
      {
        box[1] = top;
      }

      if (right > box[2])
      {
        box[2] = right;
      }

      if (bottom > box[3])
      {
        box[3] = bottom;
      }
    }

    return box;
  }

  // Inserts a unit into the index-linked list stored at slot and keeps it sorted by key
  private void linkSlot (Vector list, short[] unit, int key, short[] head, int slot)
  {
    // slot holds the link that linkedItem follows to walk the list, and slot + 1 the link back
    // toward head[0]. -2 ends a list and -1 marks a unit not yet linked.
    short self = (short)list.indexOf(unit);
    int slotB = slot + 1;
    int slotA = slot + 0;

    // A list of one resets both heads. This also clears heads left from earlier units, as when
    // updateLoading empties units and adds the player again.
    if (list.size() == 1)
    {
      unit[slotB] = -2;
      unit[slot + 0] = -2;
      head[1] = self;
      head[0] = self;
      return;
    }

    // A new unit is put at the walk start, head[0], and sortLinks then moves it to its place.
    if (unit[slotA] == -1)
    {
      ((short[])list.elementAt(head[0]))[slotB] = self;
      unit[slotB] = -2;
      unit[slotA] = head[0];
      head[0] = self;
    }

    sortLinks(list, unit, key, head, slot);
  }

  /**
   * Keeps the list ascending by unit[key] when walked from head[0] through slot. The first loop
   * swaps the unit forward past smaller keys, and the second swaps it back past larger keys before
   * it. Only this unit moves. Example: keys 10, 30, 20 with the unit at 30 take one swap to become
   * 10, 20, 30.
   */
  private static void sortLinks (Vector list, short[] unit, int key, short[] head, int slot)
  {
    short self = (short)list.indexOf(unit);
    int slotB = slot + 1;
    int slotA = slot + 0;
    short oldPrev;
    short[] prev;

    while ((oldPrev = unit[slotA]) != -2 && (prev = (short[])list.elementAt(oldPrev))[key] < unit[key])
    {
      if (unit[slotB] >= 0)
      {
        ((short[])list.elementAt(unit[slotB]))[slotA] = oldPrev;
      }

      if (prev[slotA] >= 0)
      {
        ((short[])list.elementAt(prev[slotA]))[slotB] = self;
      }

      prev[slotB] = unit[slotB];
      unit[slotB] = oldPrev;
      unit[slotA] = prev[slotA];
      prev[slotA] = self;

      // The head entries follow any swap that involves an end of the list.
      if (head[0] == self)
      {
        head[0] = oldPrev;
      }

      if (head[1] == oldPrev)
      {
        head[1] = self;
      }
    }

    short oldNext;

    while ((oldNext = unit[slotB]) != -2)
    {
      short[] next;

      if ((next = (short[])list.elementAt(oldNext))[key] <= unit[key])
      {
        return;
      }

      if (unit[slotA] >= 0)
      {
        ((short[])list.elementAt(unit[slotA]))[slotB] = oldNext;
      }

      if (next[slotB] >= 0)
      {
        ((short[])list.elementAt(next[slotB]))[slotA] = self;
      }

      next[slotA] = unit[slotA];
      unit[slotA] = oldNext;
      unit[slotB] = next[slotB];
      next[slotB] = self;

      if (head[1] == self)
      {
        head[1] = oldNext;
      }

      if (head[0] == oldNext)
      {
        head[0] = self;
      }
    }
  }

  /**
   * Joins the unit's two neighbours to each other, moves any head that pointed at the unit to its
   * neighbour, and marks the unit -1 so it reads as unlinked.
   */
  private static void unlinkSlot (Vector list, short[] unit, short[] head, int slot)
  {
    short oldNext = unit[slot + 1];
    short oldPrev = unit[slot + 0];
    int self = list.indexOf(unit);

    if (oldNext != -2)
    {
      ((short[])list.elementAt(oldNext))[slot + 0] = oldPrev;
    }

    if (oldPrev != -2)
    {
      ((short[])list.elementAt(oldPrev))[slot + 1] = oldNext;
    }

    if (head[1] == self)
    {
      head[1] = oldNext;
    }

    if (head[0] == self)
    {
      head[0] = oldPrev;
    }

    unit[slot + 1] = -1;
    unit[slot + 0] = -1;
  }

  /**
   * With unit null the walk starts at head[offset]; otherwise it follows unit[slot + offset]. A
   * negative index ends the walk. drawWorld walks offset 0, smallest key first.
   */
  private static short[] linkedItem (Vector list, short[] unit, short[] head, int slot, int offset)
  {
    short nextIdx;

    if (unit == null)
    {
      nextIdx = head[offset];
    }
    else
    {
      nextIdx = unit[slot + offset];
    }

    if (nextIdx < 0)
    {
      return null;
    }

    return (short[])list.elementAt(nextIdx);
  }

  private int addUnit (short[] unit)
  {
    int slot;

    // The first null slot is reused, so the Vector grows only when no slot is free and units keep
    // their indexes. Other units store these indexes in [35], [30] and [63].
    if ((slot = units.indexOf(null)) == -1)
    {
      units.addElement(unit);
      slot = units.size() - 1;
    }
    else
    {
      units.setElementAt(unit, slot);
    }

    // -1 in slots 16 to 19 tells linkSlot the unit is not in either list yet.
    unit[16] = -1;
    unit[17] = -1;
    unit[18] = -1;
    unit[19] = -1;
    // Slots 16 and 17 link the draw list sorted by y ([2]); slots 18 and 19 link a second list
    // sorted by x ([1]).
    linkSlot(units, unit, 2, yOrderHead, 16);
    linkSlot(units, unit, 1, xOrderHead, 18);
    return slot;
  }

  private void removeUnit (Vector list, short[] unit)
  {
    // The slot is set to null rather than removed, so later units keep their indexes; loops over
    // units skip null entries.
    unlinkSlot(list, unit, yOrderHead, 16);
    unlinkSlot(list, unit, xOrderHead, 18);
    units.setElementAt(null, list.indexOf(unit));
  }

  /**
   * Layout slots: [0] cursor, [1] lowest top row, [2] highest top row, [3] widest line, [4] block
   * height, [5] row step, [6] and [7] centering offsets, [8] line count, [9] pages, [10] visible
   * rows, [11] top row.
   */
  private static int[] buildTextLayout (Font font, int[] metrics, String[] lines, int width,
                                        int height, boolean clamp, int extra)
  {
    int maxWidth = 0;

    for (int i = 0; i < lines.length; i++)
    {
      int lineWidth;

      if ((lineWidth = font.stringWidth(lines[i])) > maxWidth)
      {
        maxWidth = lineWidth;
      }
    }

    int count = lines.length;
    int visible;
    // visible rows = (height + metrics[5]) / step, with step = metrics[3] + metrics[5]; the
    // spacing after the last row is dropped from the height. Example: height 100, metrics[3] 12
    // and metrics[5] 2 give 7 rows and a 96 px block, centered 2 px down.
    int visibleHeight = (visible = (height + metrics[5]) / (metrics[3] + metrics[5])) * (metrics[3] + metrics[5]) - metrics[5];
    int[] layout;
    (layout = new int[12 + extra])[0] = 0;
    layout[11] = 0;
    layout[1] = 0;
    // [2] is negative when every line fits, which keeps scrollDown and pageDown from moving the
    // window.
    layout[2] = count - visible;
    layout[8] = count;
    layout[3] = maxWidth;
    layout[4] = visibleHeight;
    layout[6] = (width - maxWidth) / 2;
    layout[7] = (height - visibleHeight) / 2;
    layout[9] = (count - 1) / visible + 1;
    // With clamp set, as buildMenuLayout passes, the row count is limited to the number of lines.
    layout[10] = clamp && visible > count ? count : visible;
    layout[5] = metrics[3] + metrics[5];
    return layout;
  }

  private static void resetScroll (int[] layout)
  {
    if (layout != null)
    {
      layout[0] = 0;
      layout[11] = 0;
    }
  }

  /**
   * Moves the cursor up and pulls the window up once the cursor reaches its top row. Example: top
   * 3 and cursor moving from 4 to 3 make the top 2.
   */
  private static void scrollUp (int[] layout)
  {
    if (layout[0] > layout[1])
    {
      layout[0]--;

      if (layout[0] <= layout[11] && layout[11] > layout[1])
      {
        layout[11]--;
      }
    }
  }

  /**
   * Moves the cursor down. As soon as it reaches the last visible row the window shifts by one,
   * leaving one more row visible below. Example: 5 rows, top 0, cursor moving from 3 to 4 make the
   * top 1. Returns false at the last line.
   */
  private static boolean scrollDown (int[] layout)
  {
    if (layout[0] < layout[8] - 1)
    {
      layout[0]++;

      if (layout[0] >= layout[11] + layout[10] - 1 && layout[11] < layout[2])
      {
        layout[11]++;
      }

      return true;
    }

    return false;
  }

  /**
   * Moves only the window, one row at a time, never below [1]; the info pages scroll with this and
   * pageDown.
   */
  private static void pageUp (int[] layout)
  {
    if (layout[11] > layout[1])
    {
      layout[11]--;
    }
  }

  /**
   * Moves only the window down one row, never past [2].
   */
  private static void pageDown (int[] layout)
  {
    if (layout[11] < layout[2])
    {
      layout[11]++;
    }
  }

  // Breaks text into lines of the given width; "{...}" groups are kept together
  private String[] wrapText (Font font, String[] texts, int width, boolean avoidLeadingPunctuation)
  {
    // maxLineWidth records the widest line of the latest call.
    maxLineWidth = 0;
    Vector vector = new Vector();

    for (int j = 0; j < texts.length; j++)
    {
      String s = texts[j];
      int pos = 0;
      int lastStart = 0;

      if (s.length() != 0)
      {
        while (pos < s.length())
        {
          int lineWidth = 0;
          int lastLength = 0;
          String line = "";
          int next;

          for (; pos < s.length(); pos = next)
          {
            // Breaks greedily, one character at a time. A "{" with a later "}" turns the enclosed
            // text into one token with the braces dropped, so that text is never split. Example:
            // "{AB}C" wraps as the units "AB" and "C".
            String token = s.substring(pos, pos + 1);
            next = pos + 1;
            int close;

            if (token.equals("{") && (close = s.indexOf("}", pos)) != -1)
            {
              token = s.substring(pos + 1, close);
              next = close + 1;
            }

            int tokenWidth;

            if ((tokenWidth = font.stringWidth(token)) + lineWidth > width)
            {
              break;
            }

            lineWidth += tokenWidth;
            line = line + token;
            lastLength = token.length();
            lastStart = pos;
          }

          // Runs only when the flag is set; every call in this class passes false.
          if (avoidLeadingPunctuation && pos > 0 && pos < s.length())
          {
            String punctuation = ".,!?:\u3002\uff0c\uff01\uff1f\uff1a";

            while (pos > 0 && punctuation.indexOf(s.charAt(pos)) != -1)
            {
              pos = lastStart;
              line = line.substring(0, line.length() - lastLength);
              lastStart--;
            }
          }

          if (lineWidth > maxLineWidth)
          {
            maxLineWidth = lineWidth;
          }

          vector.addElement(new String(line));
        }
      }
      else
      {
        // An empty string still yields one empty line, so text line counts match their sources.
        vector.addElement(new String(""));
      }
    }

    String[] lines = new String[vector.size()];

    for (int i = 0; i < lines.length; i++)
    {
      lines[i] = (String)vector.elementAt(i);
    }

    return lines;
  }

  /**
   * Extends a clamped text layout with reveal slots: [12] line being revealed, [13] characters
   * shown, [14] and [15] character and line delays, [16] countdown (starting at the character
   * delay), [17] hold flag, [18] done flag.
   */
  private int[] buildMenuLayout (Font font, int[] metrics, String[] lines, int width, int height,
                                 int charDelayValue, int lineDelayValue, int extra)
  {
    int[] layout;

    (layout = buildTextLayout(font, metrics, lines, width, height, true, 7 + extra))[12] = 0;
    layout[13] = 0;
    layout[13] = 0;
    layout[14] = charDelayValue;
    layout[16] = charDelayValue;
    layout[15] = lineDelayValue;
    layout[17] = 0;
    layout[18] = 0;
    return layout;
  }

  private void drawTextLines (Graphics g, String[] lines, int[] layout, int x, int y,
                              int fontFace, int fontStyle, int fontSize, int textColor)
  {
    int lineX = x + layout[6];
    int lineY = y + layout[7];

    // Draws rows from the window top down to the line being revealed; that line is cut to its
    // shown characters. Example: "HELLO" with [13] at 3 draws "HEL".
    for (int k = 0; k <= layout[12] && k < layout[10] && k + layout[11] < lines.length; k++)
    {
      String s = lines[k + layout[11]];

      if (layout[11] + k == layout[12])
      {
        s = s.substring(0, layout[13]);
      }

      Painter.drawString(g, s, lineX, lineY, fontFace, fontStyle, fontSize, textColor, Graphics.TOP | Graphics.LEFT);
      lineY += layout[5];
    }
  }

  // Reveals the text one character at a time; returns false once everything is shown
  private boolean advanceText (String[] lines, int[] layout, int charDelayValue, int lineDelayValue)
  {
    // [18] stays set once the last line is out, so later calls return false at once; a set [17]
    // holds the text without progress.
    if (layout[18] != 0)
    {
      return false;
    }

    if (layout[17] != 0)
    {
      return true;
    }

    while (true)
    {
      // A running countdown spends one tick and returns; a countdown of 0 lets the loop reveal the
      // next character in the same call.
      if (layout[16] > 0)
      {
        layout[16]--;
        return true;
      }

      String s = lines[layout[12]];

      if (layout[13] < s.length())
      {
        // After each character the countdown restarts at the character delay, and after a line's
        // last character at the line delay. The caller passes the delays on every call, so
        // changing charDelay and lineDelay mid-text takes effect at once. Example: delay 2 shows a
        // character every second call, while 0 and 1 show a whole line per call.
        if (++layout[13] == s.length())
        {
          layout[16] = lineDelayValue;
          continue;
        }

        layout[16] = charDelayValue;
        continue;
      }

      if (layout[12] >= layout[8] - 1)
      {
        layout[18] = 1;
        return false;
      }

      layout[12]++;
      layout[13] = 0;

      // The window scrolls until the new line falls inside it.
      while (layout[12] - layout[11] >= layout[10])
      {
        scrollDown(layout);
      }
    }
  }

  public GameScreen (MIDlet midlet)
  {
    super(midlet);
  }

  public final void init ()
  {
    // Painter is created and loads its animation file before loadScores and initMenu read
    // painter.texts and create sprites.
    painter = new Painter(this);
    super.engine.init(this, 0, 0, 176, 208, 20, 20, new int[] {0, 0, 0}, new int[] {0, 0, 0}, 0, -1, 0, 0);
    painter.loadAnimation("/res/game.jAni");
    painter.setImageCache(BaseScreen.cache);
    super.loadSounds(SOUND_PATHS);
    settings = GameStore.loadSettings();
    // Flag 0 of settings holds the sound choice, which handleMainMenu updates when the sound entry
    // toggles.
    super.setSoundEnabled(GameStore.getFlag(settings, 0, true));
    // The table gets one slot per line of text group 4, which page 6 of the menu prints beside the
    // scores.
    loadScores(painter.texts[4].length);
    initMenu();
    super.setFrameInterval(100);
  }

  public final void pause ()
  {
    // Pausing happens only in play and outside the boss ending; updatePlay restarts the level's
    // music on unpause.
    if (BaseMidlet.state == 5 && !inMenu)
    {
      super.stopMusic();
      paused = true;
    }
  }

  public final void onExit ()
  {
    GameStore.saveSettings(settings);
  }

  public final void update ()
  {
    // Each state has one update routine; loading, level end, defeat, reward and credits change the
    // state themselves when their sequence ends.
    if (BaseMidlet.state == 1)
    {
      updateMenu();
      return;
    }

    if (BaseMidlet.state == 2)
    {
      updateSkillMenu();
      return;
    }

    if (BaseMidlet.state == 3)
    {
      updateEvent();
      return;
    }

    if (BaseMidlet.state == 4)
    {
      updateLoading();
      return;
    }

    if (BaseMidlet.state == 5)
    {
      updatePlay();
      return;
    }

    if (BaseMidlet.state == 6)
    {
      updateIntro();
      return;
    }

    if (BaseMidlet.state == 7)
    {
      updateEnding();
      return;
    }

    if (BaseMidlet.state == 8)
    {
      updateDefeat();
      return;
    }

    if (BaseMidlet.state == 9)
    {
      updateReward();
      return;
    }

    if (BaseMidlet.state == 10)
    {
      updateCredits();
    }
  }

  public final void paint (Graphics g)
  {
    // A failure is printed and ends only this frame's drawing; the next paint starts over.
    try
    {
      g.setFont(super.font);

      if (BaseMidlet.state == 1)
      {
        drawMenu(g);
      }
      else if (BaseMidlet.state == 2)
      {
        drawSkillPanel(g);
      }
      else if (BaseMidlet.state == 3)
      {
        drawEventScreen(g);
      }
      else if (BaseMidlet.state == 4)
      {
        drawLoadingFrame(g);
      }
      else if (BaseMidlet.state == 5)
      {
        drawPlayState(g);
      }
      else if (BaseMidlet.state == 6)
      {
        drawIntroFrame(g);
      }
      else if (BaseMidlet.state == 7)
      {
        drawEndingFrame(g);
      }
      else if (BaseMidlet.state == 8)
      {
        drawDefeatCard(g);
      }
      else if (BaseMidlet.state == 9)
      {
        drawRewardFrame(g);
      }
      else if (BaseMidlet.state == 10)
      {
        drawCreditsFrame(g);
      }
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }

  public final void paintLoading (Graphics g)
  {
    if (isLoadingDue())
    {
      // Clears the whole 176 by 208 area to white and draws a message at its center, 88 by 104,
      // once painter exists.
      g.setClip(0, 0, 176, 208);

      if (painter != null)
      {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, 176, 208);
        Painter.drawString(g, "\u52a0\u8f7d\u4e2d", 88, 104, Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM, 25700, Graphics.HCENTER | Graphics.BASELINE);
      }
    }
  }

  private boolean isLoadingDue ()
  {
    // showLoadingAt starts at 1, so the check passes whenever the clock reads past that
    // millisecond.
    if (showLoadingAt != 0L && System.currentTimeMillis() >= showLoadingAt)
    {
      return true;
    }

    return false;
  }

  public final void tick ()
  {
    // Timers run here in the play state, apart from update, and a pause freezes them too.
    if (BaseMidlet.state == 5)
    {
      if (paused)
      {
        return;
      }

      tickTimers();

      if (loadingVisible && Painter.isAnimationDone(loadingFrame))
      {
        loadingVisible = false;
      }

      // returnTimer counts down the returnDelay frames set when the player's end pose starts, then
      // switches to the level-end state.
      if (returnTimer > 0)
      {
        returnTimer--;

        if (returnTimer == 0)
        {
          BaseMidlet.state = 7;
          endingDone = false;
        }
      }
    }
  }

  private void loadScores (int count)
  {
    highScores = new int[count];
    byte[] data;

    // Stored scores are read as ints in table order. With no record, the defaults fall by 500 per
    // slot. Example: 5 slots give 5000, 4500, 4000, 3500, 3000.
    if ((data = GameStore.readRecord(scoreStoreName)) != null)
    {
      ByteArrayInputStream bytes = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bytes);

      try
      {
        for (int j = 0; j < highScores.length; j++)
        {
          highScores[j] = in.readInt();
        }
      }
      catch (Exception ignored)
      {
        // a short or damaged record keeps the values read so far
      }
      finally
      {
        try
        {
          in.close();
          bytes.close();
        }
        catch (Exception ignored)
        {
        }
      }

      return;
    }

    for (int k = 0; k < count; k++)
    {
      highScores[k] = count * 1000 - k * 500;
    }
  }

  private void saveScores ()
  {
    // The current score enters the table first, then each slot is written as one int in order.
    flushScores();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);

    try
    {
      for (int i = 0; i < highScores.length; i++)
      {
        out.writeInt(highScores[i]);
      }

      GameStore.writeRecord(scoreStoreName, bytes.toByteArray());
    }
    catch (Exception ignored)
    {
    }
    finally
    {
      try
      {
        out.close();
        bytes.close();
      }
      catch (Exception ignored)
      {
      }
    }
  }

  // Puts the current score into the high score table if it beats the lowest entry
  private void flushScores ()
  {
    // After a descending sort the last slot is the lowest; a higher score replaces it and the
    // table is sorted again. Example: 5000 to 3000 with score 3200 gives 5000, 4500, 4000, 3500,
    // 3200.
    GameStore.sortDescending(highScores);

    if (score > highScores[highScores.length - 1])
    {
      highScores[highScores.length - 1] = score;
      GameStore.sortDescending(highScores);
    }
  }

  private void initLevel ()
  {
    // Resets the unit list and both link heads, and ownedSkills to skill row 0 alone.
    units = new Vector();
    ownedSkills = new Vector();
    ownedSkills.addElement(new int[] {0});
    yOrderHead = new short[] {-2, -2};
    xOrderHead = new short[] {-2, -2};
    // Lane bounds come from attribute 1 of parts 0 to 3 of animation set 0. Movement, spawning and
    // random points are kept within them.
    short[] part = painter.getPart(0, 0, 0, 0);
    laneTop = painter.getAttr(part, 1);
    part = painter.getPart(0, 0, 0, 1);
    laneLeft = painter.getAttr(part, 1);
    part = painter.getPart(0, 0, 0, 2);
    laneRight = painter.getAttr(part, 1);
    part = painter.getPart(0, 0, 0, 3);
    laneBottom = painter.getAttr(part, 1);
    // startLevel creates the player; spawnFromMap later moves it to the map's type 0 object.
    startLevel(2250, 150);
    hud = painter.createSprite(0, 0, 25, 0, 1, 0, -1, 0);
    escortHud = painter.createSprite(0, 0, 31, 0, 1, 0, -1, 0);
  }

  private void updatePlay ()
  {
    if (!paused)
    {
      // Key 18 toggles pause. While paused, keys are cleared and nothing else runs, and tick skips
      // the timers.
      if (BaseMidlet.isKeyPressed(18) && !inMenu)
      {
        super.stopMusic();
        paused = true;
      }
    }
    else if (paused && BaseMidlet.isKeyPressed(18))
    {
      super.playMusic(2 + levelIndex);
      paused = false;
    }

    if (paused)
    {
      BaseMidlet.clearKeys();
      return;
    }

    // updateUnits decides states from this frame's input, moveUnits applies them and re-sorts,
    // then the camera follows and areas spawn.
    handlePlayInput();
    updateUnits();
    moveUnits();
    updateCamera();
    updateSpawns();

    // After a group 2 death the message reveals. advanceText returns false once it is fully shown,
    // which puts the player in end state 10 and resets the message flags and the normal text
    // speed.
    if (messageShown && messageReady)
    {
      messageDone = advanceText(pendingText, textLayout, charDelay, lineDelay);

      if (!messageDone)
      {
        player[30] = 10;
        messageShown = false;
        messageReady = false;
        charDelay = 2;
        lineDelay = 3;
      }
    }
  }

  private void handlePlayInput ()
  {
    // During the boss ending only holding key 16 has an effect: it switches the message to the
    // fast delays, a line per frame.
    if (inMenu)
    {
      if (messageDone)
      {
        if (BaseMidlet.getKeyState(16) != 0)
        {
          charDelay = 0;
          lineDelay = 1;
          return;
        }

        charDelay = 2;
        lineDelay = 3;
      }

      return;
    }

    // Movement keys are read only while idle or walking. Keys 14, 15, 12 and 13 set directions 1
    // to 4, which stepForward turns into -x, +x, -y and +y steps; with none held the player goes
    // idle.
    if (player[30] <= 1)
    {
      player[30] = 1;

      if (BaseMidlet.getKeyState(14) != 0)
      {
        player[31] = 1;
      }
      else if (BaseMidlet.getKeyState(15) != 0)
      {
        player[31] = 2;
      }
      else if (BaseMidlet.getKeyState(12) != 0)
      {
        player[31] = 3;
      }
      else if (BaseMidlet.getKeyState(13) != 0)
      {
        player[31] = 4;
      }
      else
      {
        player[30] = 0;
      }
    }

    // Key 16 starts an attack from idle or walking and, in any state, refills the cooldown [39]
    // from [40]. moveUnits counts refills that land within a swing to chain into a combo.
    if (BaseMidlet.isKeyPressed(16))
    {
      if (player[30] <= 1)
      {
        player[30] = 2;
      }

      player[39] = player[40];
      return;
    }

    // Key 0 uses a skill from idle or walking; when buySkill refuses, the player drops to idle.
    if (BaseMidlet.isKeyPressed(0))
    {
      if (player[30] <= 1)
      {
        // buySkill has already spent the gems; player[66] is the equipped skill and [67] the one
        // in use.
        if (buySkill())
        {
          player[67] = player[66];
          player[30] = 8;
          return;
        }

        player[30] = 0;
      }
    }
    else if (BaseMidlet.isKeyPressed(11))
    {
      // Key 11 opens the skill list from idle or walking, creating its sprite the first time.
      if (player[30] <= 1)
      {
        if (skillPanel == null)
        {
          skillPanel = painter.createSprite(0, 0, 32, 0, 1, 0, -1, 0);
        }

        BaseMidlet.state = 2;
      }
    }
    else if (BaseMidlet.isKeyPressed(17))
    {
      // Key 17 returns to the main menu; entry 2, which resumes play, is added only once, as the
      // eighth entry.
      if (mainMenu.size() < 8)
      {
        mainMenu.addElement(new int[] {2});
      }

      BaseMidlet.state = 1;
      super.playMusic(0);
    }
  }

  private boolean buySkill ()
  {
    // Kinds 0 and 6 both produce an escort, so both are refused while one exists. Kind 9 also
    // needs [65], which a kind 7 shot sets when it summons an escort. Otherwise the row's cost [1]
    // in gems is taken from player[59]. Example: row 2 costs 2, so 3 gems leave 1.
    if (skillTable[player[67]][0] != 0 && skillTable[player[67]][0] != 6 || escort == null)
    {
      if (skillTable[player[67]][0] == 9 && player[65] == 0)
      {
        return false;
      }

      if (skillTable[player[67]][1] > player[59])
      {
        return false;
      }

      player[59] -= skillTable[player[67]][1];
      return true;
    }

    return false;
  }

  // Decides the next state of every unit, effect and item
  private void updateUnits ()
  {
    for (int i = 0; i < units.size(); i++)
    {
      short[] unit;

      if ((unit = (short[])units.elementAt(i)) == null)
      {
        continue;
      }

      // Fighters ([20] 0). The position is saved first so clampToLane can undo this frame's move.
      if (unit[20] == 0)
      {
        saveLastPos(unit);
        short[] target = null;

        // [35] is the target's index in units; a slot freed by removeUnit reads as null.
        if (unit[35] != -1)
        {
          target = (short[])units.elementAt(unit[35]);
        }

        // State 0 decides the next action. [29] is the type from createUnit, with 0 for the player
        // and 1 for the escort.
        if (unit[30] == 0)
        {
          // Type 6 starts moving at once and type 8 starts moving up while in chain mode ([63] 0);
          // types 0 and 9 make no choice here.
          if (unit[29] == 6)
          {
            unit[30] = 1;
          }
          else if (unit[29] != 0 && unit[29] != 9)
          {
            if (unit[29] == 8)
            {
              if (unit[63] == 0)
              {
                unit[30] = 1;
                unit[31] = 3;
              }
            }
            else if (unit[29] == 1)
            {
              // The escort follows when the player walks and it has no target, moves when it has a
              // target and stands in animation 0 or 1, and attacks when hasEnemyInLane finds an
              // enemy within reach and its cooldown [39] is over.
              if (player[30] == 1 && unit[35] == -1)
              {
                unit[30] = 1;
              }
              else if (unit[35] != -1 && (unit[4] == 0 || unit[4] == 1))
              {
                unit[30] = 1;
              }
              else if (hasEnemyInLane(unit) && checkRange(unit, (short)3) && unit[39] <= 0)
              {
                unit[30] = 2;
              }
            }
            else if (checkRange(unit, (short)3) && unit[39] <= 0)
            {
              // Other enemies attack once the target is within reach and the cooldown is over.
              // Type 5 also stores the target's position in [61] and [62] for its jump in
              // moveUnits.
              unit[30] = 2;

              if (unit[29] == 5)
              {
                if (target != null)
                {
                  unit[61] = target[1];
                  unit[62] = target[2];
                }
                else
                {
                  unit[61] = unit[1];
                  unit[62] = unit[2];
                }
              }
            }
            else
            {
              // Otherwise the enemy starts moving.
              unit[30] = 1;
            }
          }
        }
        else if (unit[30] == 1)
        {
          // State 1 is moving: steering is set here, and moveUnits takes the steps.
          if (unit[29] == 6)
          {
            // Type 6 wanders, then fires at the player's current position once in reach and cooled
            // down.
            chooseTarget(unit);

            if (unit[39] <= 0 && checkRange(unit, (short)3))
            {
              unit[30] = 2;
              unit[61] = player[1];
              unit[62] = player[2];
            }
          }
          else if (unit[29] == 8)
          {
            // Type 8 reverses at the lane's top and bottom and attacks whenever its cooldown is
            // over.
            if (unit[2] < laneTop)
            {
              unit[31] = 4;
            }
            else if (unit[2] > laneBottom)
            {
              unit[31] = 3;
            }

            if (unit[39] <= 0)
            {
              unit[30] = 2;
            }
          }
          else if (unit[29] != 0 && unit[29] != 9)
          {
            // The escort steers toward its target, or toward the player when it has none, and
            // stops when the player stands still with no target around.
            if (unit[29] == 1)
            {
              if (unit[35] == -1)
              {
                faceTarget(unit, player);
              }
              else
              {
                faceTarget(unit, target);
              }

              if (player[30] == 0 && unit[35] == -1)
              {
                unit[30] = 0;
              }

              if (hasEnemyInLane(unit) && checkRange(unit, (short)3))
              {
                if (unit[39] <= 0)
                {
                  unit[30] = 2;
                }
                else
                {
                  unit[30] = 0;
                }
              }
            }
            else if (target != null)
            {
              // Chasers steer toward their target, and chaseTarget sets state 0 when they arrive.
              // A unit whose target is the escort switches to state 0 instead of chasing it.
              chaseTarget(unit, target);

              if (unit[35] != -1 && target[29] == 1)
              {
                unit[30] = 0;
              }

              if (unit[39] <= 0 && checkRange(unit, (short)3))
              {
                unit[30] = 2;

                if (unit[29] == 5)
                {
                  if (target != null)
                  {
                    unit[61] = target[1];
                    unit[62] = target[2];
                  }
                  else
                  {
                    unit[61] = unit[1];
                    unit[62] = unit[2];
                  }
                }
              }
            }
          }
        }
        else if (unit[30] != 9)
        {
          // State 2 is the attack.
          if (unit[30] == 2)
          {
            if (unit[29] == 6)
            {
              // Type 6 fires when its attack animation ends. At or above laneTop minus its y step
              // it rains four kind 4 shots, one at the stored spot and three at random lane
              // points; otherwise it fires one kind 3 shot at the stored spot. Then it walks again
              // with a fresh cooldown.
              if (Painter.isAnimationDone(unit))
              {
                if (unit[2] <= laneTop - unit[38])
                {
                  spawnProjectile(4, units.indexOf(unit), unit[61], unit[62], 14);

                  for (int j = 0; j < 3; j++)
                  {
                    int x = GameStore.random(laneRight - laneLeft) + laneLeft + super.grid[super.layers.length - 1][0];
                    int y = GameStore.random(laneBottom - laneTop) + laneTop;
                    spawnProjectile(4, units.indexOf(unit), x, y, 14);
                  }
                }
                else
                {
                  spawnProjectile(3, units.indexOf(unit), unit[61], unit[62], 12);
                }

                unit[30] = 1;
                unit[39] = cooldownTable[unit[29]];
              }
            }
            else if (unit[29] != 8 && unit[29] != 0)
            {
              // Melee attackers hit a target that is frozen, idle, walking or attacking (states -1
              // to 2), and go idle with a fresh cooldown when the animation ends.
              if (target != null && target[30] >= -1 && target[30] <= 2)
              {
                attackTarget(unit, target);
              }

              if (unit[29] != 9 && Painter.isAnimationDone(unit))
              {
                unit[30] = 0;
                unit[39] = cooldownTable[unit[29]];
              }
            }
          }
          else if (unit[30] != 3 && unit[30] != 4)
          {
            if (unit[30] == 5)
            {
              if (unit[29] == 6)
              {
                if (unit[64] > unit[2] + unit[38])
                {
                  unit[31] = 4;
                }
                else if (unit[64] < unit[2] - unit[38])
                {
                  unit[31] = 3;
                }
                else if (unit[63] > unit[1] + unit[37])
                {
                  unit[31] = 2;
                }
                else if (unit[63] < unit[1] - unit[37])
                {
                  unit[31] = 1;
                }
                else
                {
                  unit[30] = 2;
                  unit[61] = player[1];
                  unit[62] = player[2];
                }
              }
            }
            else if (unit[30] == 8)
            {
              // State 8 for the player finishes the skill begun in moveUnits. Once its animation
              // ends ([68] 1 and done), the effect of the row's kind applies and the player
              // returns to idle.
              if (unit[29] == 0)
              {
                if (skillTable[player[67]][0] == 0)
                {
                  if (player[68] == 1 && Painter.isAnimationDone(player))
                  {
                    player[68] = 0;
                    player[30] = 0;
                    // Kind 0 releases a kind 7 shot, which creates an escort when its animation
                    // ends.
                    spawnProjectile(7, -1, player[1], player[2], player[4] % 2 + 4);
                  }
                }
                else if (skillTable[player[67]][0] == 4)
                {
                  if (player[68] == 1 && Painter.isAnimationDone(player))
                  {
                    player[68] = 0;
                    player[30] = 0;
                    // Kinds 4, 5 and 3 multiplied attack when the skill started in moveUnits; the
                    // level's value comes back here.
                    player[34] = attackPower[player[54] - 1];
                  }
                }
                else if (skillTable[player[67]][0] == 5)
                {
                  if (player[68] == 1 && Painter.isAnimationDone(player))
                  {
                    player[68] = 0;
                    player[30] = 0;
                    player[34] = attackPower[player[54] - 1];
                  }
                }
                else if (skillTable[player[67]][0] == 1)
                {
                  if (player[68] == 1 && Painter.isAnimationDone(player))
                  {
                    player[68] = 0;
                    player[30] = 0;
                  }
                }
                else if (skillTable[player[67]][0] == 3)
                {
                  if (player[68] == 1 && Painter.isAnimationDone(player))
                  {
                    player[68] = 0;
                    player[30] = 0;
                    player[34] = attackPower[player[54] - 1];
                  }
                }
                else if (skillTable[player[67]][0] == 2)
                {
                  if (player[68] == 1 && Painter.isAnimationDone(player))
                  {
                    player[68] = 0;
                    player[30] = 0;
                    // Kind 2 heals a share of maximum health. Example: value 30 on a maximum of
                    // 100 adds 30, capped at the maximum.
                    player[32] += (short)(player[33] * skillTable[player[67]][2] / 100);

                    if (player[32] > player[33])
                    {
                      player[32] = player[33];
                    }
                  }
                }
                else if (skillTable[player[67]][0] == 6)
                {
                  if (player[68] == 1 && Painter.isAnimationDone(player))
                  {
                    player[68] = 0;
                    player[30] = 0;
                    // Kind 6 summons the escort. With an enemy in the lane, the escort appears 30
                    // px beside it at its y, with attack scaled by the row's value in percent (300
                    // triples it), and enters state 8 to strike.
                    createEscort(player[1], player[2]);

                    if (hasEnemyInLane(escort))
                    {
                      short[] enemy = (short[])units.elementAt(escort[35]);
                      painter.setAnimation(escort, 1 - enemy[4] % 2 + 12, 2, 0, -1, skillTable[player[67]][1]);
                      escort[34] = (short)(escort[34] * skillTable[player[67]][2] / 100);
                      escort[2] = enemy[2];

                      if (escort[4] % 2 > 0)
                      {
                        escort[1] = (short)(enemy[1] - 30);
                      }
                      else
                      {
                        escort[1] = (short)(enemy[1] + 30);
                      }

                      escort[30] = 8;
                    }
                    else
                    {
                      escort[30] = 4;
                    }
                  }
                }
                else if (skillTable[player[67]][0] == 7)
                {
                  if (player[68] == 1 && Painter.isAnimationDone(player))
                  {
                    player[68] = 0;
                    player[30] = 0;
                    // Kind 7 sets attack to the level value plus 10 and starts the 150-frame [62]
                    // timer; tickTimers restores the level value when it runs out.
                    player[34] = attackPower[player[54] - 1];
                    player[34] += 10;
                    player[62] = 150;
                  }
                }
                else if (skillTable[player[67]][0] == 8)
                {
                  if (player[68] == 1 && Painter.isAnimationDone(player))
                  {
                    player[68] = 0;
                    player[30] = 0;
                    // Kinds 8 and 9 start 150-frame timers: while [63] runs, the player regains 5
                    // health per hit taken; while [64] runs, hits between the escort and its foe
                    // take all of the foe's health.
                    player[63] = 150;
                  }
                }
                else if (skillTable[player[67]][0] == 9 && player[68] == 1 && Painter.isAnimationDone(player))
                {
                  player[68] = 0;
                  player[30] = 0;
                  player[64] = 150;
                }
              }
              else if (unit[29] == 1)
              {
                // An escort in state 8 hits its target and goes to state 4 once it has no target
                // left.
                if (target != null && target[30] >= -1 && target[30] <= 2)
                {
                  attackTarget(unit, target);
                }

                if (target == null)
                {
                  unit[30] = 4;
                }
              }
            }
          }
        }

        // Every non-player fighter with a target, in states -1 to 2, checks whether its target's
        // attack boxes, or the player's, strike it. damageTarget also counts down the cooldown
        // when nothing hits.
        if (unit[29] != 0 && target != null && unit[30] >= -1 && unit[30] <= 2)
        {
          damageTarget(unit, target);
        }

        // [43] is the window for chaining hits; when it runs out, the hit count [41] resets, so a
        // knockdown needs [42] hits within [44] frames.
        if (unit[43] > 0)
        {
          unit[43]--;
        }
        else
        {
          unit[41] = 0;
        }
      }
      else if (unit[20] == 1)
      {
        // Effects ([20] 1): [31] is the kind and [30] the owner's index. Kinds 6, 8 and 9 hurt
        // enemies through fireShots, and kinds 3, 4 and 5 hurt the player by the owner's attack
        // while overlapping.
        if (unit[31] != 3 && unit[31] != 4 && unit[31] != 5)
        {
          if (unit[31] == 6 || unit[31] == 8 || unit[31] == 9)
          {
            fireShots(unit);
          }
        }
        else
        {
          short[] owner;

          if (overlaps(unit, player) && (owner = (short[])units.elementAt(unit[30])) != null)
          {
            player[32] -= owner[34];

            // Getting hurt fills the gem gauge by gaugeOnHurt for the level; a full gauge empties
            // and gives a gem, up to 3.
            if (player[59] < 3)
            {
              player[57] += gaugeOnHurt[player[54] - 1];

              if (player[57] >= player[58])
              {
                player[57] = 0;
                player[59]++;
              }
            }

            player[30] = 3;

            if (player[32] <= 0)
            {
              player[30] = 5;
            }
          }
        }
      }
      else if (unit[20] == 2 && unit[30] != 2)
      {
        // Items ([20] 2) other than triggers (state 2) stay intact ([29] 0) until hit by the
        // player's attack or a kind 6 or 8 shot. They then break ([29] 1) until the animation
        // ends, and moveUnits removes them at [29] 2.
        if (unit[29] == 0)
        {
          if (isItemHit(unit))
          {
            unit[29] = 1;
          }
        }
        else if (unit[29] == 1 && Painter.isAnimationDone(unit))
        {
          unit[29] = 2;
        }
      }
    }
  }

  // Applies movement and animation for the state chosen in updateUnits
  private void moveUnits ()
  {
    for (int i = 0; i < units.size(); i++)
    {
      short[] unit;

      if ((unit = (short[])units.elementAt(i)) == null)
      {
        continue;
      }

      // Fighters: movement and animation for the state updateUnits chose.
      if (unit[20] == 0)
      {
        short[] target = null;

        if (unit[35] != -1)
        {
          target = (short[])units.elementAt(unit[35]);
        }

        if (unit[30] == 0)
        {
          // Idle: the player keeps its facing, enemies turn toward their target, and the escort
          // without a target turns the way the player faces.
          if (unit[29] != 6)
          {
            if (unit[29] == 8)
            {
              // Type 8 in mode 1 ([63]) holds animation 2.
              if (unit[63] == 1 && unit[4] != 2)
              {
                painter.setAnimation(unit, 2, 1, 0, -1, 0);
              }
            }
            else if (unit[29] != 9)
            {
              if (unit[29] == 0)
              {
                if (unit[4] != 1 && unit[4] != 0)
                {
                  painter.setAnimation(unit, unit[4] % 2 + 0, 1, 0, -1, 0);
                }
              }
              else if (unit[4] != 1 && unit[4] != 0)
              {
                if (target != null)
                {
                  if (target[1] > unit[1])
                  {
                    painter.setAnimation(unit, 1, 1, 0, -1, 0);
                  }
                  else
                  {
                    painter.setAnimation(unit, 0, 1, 0, -1, 0);
                  }
                }
                else if (unit[29] == 1)
                {
                  if (player[4] % 2 > 0)
                  {
                    painter.setAnimation(unit, 1, 1, 0, -1, 0);
                  }
                  else
                  {
                    painter.setAnimation(unit, 0, 1, 0, -1, 0);
                  }
                }
              }
            }
          }
        }
        else if (unit[30] == 1)
        {
          // Walking: type 6 uses stepSideways and type 8 moves only vertically. The player and
          // escort use stepForward, and enemies do too, but only when their target is someone
          // other than the escort.
          if (unit[29] == 6)
          {
            stepSideways(unit);
          }
          else if (unit[29] == 8)
          {
            if (unit[31] == 3)
            {
              unit[2] -= unit[38];
            }
            else if (unit[31] == 4)
            {
              unit[2] += unit[38];
            }

            if (unit[63] == 1 && unit[4] != 2)
            {
              painter.setAnimation(unit, 2, 1, 0, -1, 0);
            }
          }
          else if (unit[29] != 9 && (unit[29] == 0 || unit[29] == 1 || target != null && target[29] != 1))
          {
            stepForward(unit);
          }
        }
        else if (unit[30] == 9)
        {
          // Detour (state 9) from chooseDirection: [48] steps remain in direction [31]. At 0, one
          // step in the original direction [49] follows, then walking resumes. Example: 3 free
          // steps down give three down moves, one sideways move, then state 1. stepForward returns
          // false while [11] is nonzero, and the count then waits.
          if (unit[48] >= 0)
          {
            if (unit[48] == 0)
            {
              if (unit[49] == 1)
              {
                unit[1] -= unit[37];
              }
              else if (unit[49] == 2)
              {
                unit[1] += unit[37];
              }
              else if (unit[49] == 3)
              {
                unit[2] -= unit[38];
              }
              else if (unit[49] == 4)
              {
                unit[2] += unit[38];
              }

              unit[48]--;
            }
            else if (stepForward(unit))
            {
              unit[48]--;
            }
          }
          else
          {
            unit[30] = 1;
          }
        }
        else if (unit[30] == 2)
        {
          // Player attack: when the swing ends, a cooldown still running from a recent key 16
          // press counts one more chained attack in [61]. Three lead to the combo (state 7), fewer
          // to idle. Once [39] runs out, the chain counters reset.
          if (unit[29] == 0)
          {
            if (unit[4] != 5 && unit[4] != 4)
            {
              painter.setAnimation(unit, unit[4] % 2 + 4, 1, 0, -1, 0);
            }

            if (Painter.isAnimationDone(unit))
            {
              if (unit[39] > 0)
              {
                unit[61]++;
              }

              if (unit[61] < 3)
              {
                unit[30] = 0;
              }
              else
              {
                unit[30] = 7;
              }
            }

            if (unit[39] > 0)
            {
              unit[39]--;
            }
            else
            {
              unit[60] = 0;
              unit[61] = 0;
            }
          }
          else if (unit[29] == 6)
          {
            if (unit[4] != 1)
            {
              painter.setAnimation(unit, 1, 1, 0, -1, 0);
            }
          }
          else if (unit[29] == 7)
          {
            // Type 7 charges 20 px per frame in its facing for the whole attack.
            if (unit[4] != 5 && unit[4] != 4)
            {
              painter.setAnimation(unit, unit[4] % 2 + 4, 2, 0, -1, 4);
            }

            if (unit[4] % 2 > 0)
            {
              unit[1] += 20;
            }
            else
            {
              unit[1] -= 20;
            }
          }
          else if (unit[29] == 8)
          {
            if (unit[63] == 1)
            {
              if (unit[4] != 1)
              {
                painter.setAnimation(unit, 1, 1, 0, -1, 0);
              }

              if (Painter.isAnimationDone(unit))
              {
                unit[30] = 0;
              }
            }
          }
          else if (unit[29] == 9)
          {
            // Type 9, the chain, extends one link per frame until [61] reaches [62], then
            // retracts. At 0 it frees its owner to walk again with a fresh cooldown.
            if (unit[31] == 1)
            {
              unit[61]++;
              unit[1] -= unit[37];

              if (unit[61] == unit[62])
              {
                unit[31] = 2;
              }
            }
            else if (unit[31] == 2)
            {
              unit[61]--;
              unit[1] += unit[37];

              if (unit[61] == 0)
              {
                short[] owner;

                if ((owner = (short[])units.elementAt(unit[63])) != null)
                {
                  owner[30] = 1;
                  owner[39] = owner[40];
                }

                unit[30] = 1;
                unit[31] = 1;
              }
            }
          }
          else if (unit[29] == 2)
          {
            if (unit[4] != 5 && unit[4] != 4)
            {
              painter.setAnimation(unit, unit[4] % 2 + 4, 1, 0, -1, 0);
            }
          }
          else if (unit[29] == 5)
          {
            // Type 5 jumps on frame 2 of its attack: it lands one third of the lane width beyond
            // the stored target x, turned back toward it, at the stored y. With a boss limit set
            // and the landing past it, it lands on the near side instead. Example: a 150 px lane,
            // stored x 400 and facing +x land it at 450.
            if (unit[4] != 5 && unit[4] != 4)
            {
              painter.setAnimation(unit, unit[4] % 2 + 4, 1, 0, -1, 0);
            }

            if (painter.getFrameIndex(unit, unit[7]) == 2)
            {
              if (unit[4] % 2 > 0)
              {
                painter.setAnimation(unit, 4, 1, 3, -1, 0);
                unit[1] = (short)(unit[61] + (laneRight - laneLeft) / 3);
              }
              else
              {
                painter.setAnimation(unit, 5, 1, 3, -1, 0);
                unit[1] = (short)(unit[61] - (laneRight - laneLeft) / 3);
              }

              if (bossActive && bossLimitX != 0 && unit[1] >= bossLimitX)
              {
                painter.setAnimation(unit, 5, 1, 3, -1, 0);
                unit[1] = (short)(unit[61] - (laneRight - laneLeft) / 3);
              }

              unit[2] = unit[62];
            }
          }
          else if (unit[29] == 1)
          {
            if (unit[4] != 5 && unit[4] != 4)
            {
              painter.setAnimation(unit, unit[4] % 2 + 4, 1, 0, -1, 0);
            }
          }
          else
          {
            // Other attackers lunge 10 px per frame in their facing.
            if (unit[4] != 5 && unit[4] != 4)
            {
              painter.setAnimation(unit, unit[4] % 2 + 4, 1, 0, -1, 0);
            }

            if (unit[4] % 2 > 0)
            {
              unit[1] += 10;
            }
            else
            {
              unit[1] -= 10;
            }
          }
        }
        else if (unit[30] == 3)
        {
          // Hurt (state 3): after the animation the unit is pushed back one x step, away from its
          // target.
          if (unit[29] == 6)
          {
            if (unit[4] != 2)
            {
              painter.setAnimation(unit, 2, 1, 0, -1, 0);
            }

            if (Painter.isAnimationDone(unit))
            {
              if (target != null)
              {
                if (target[1] < unit[1])
                {
                  unit[1] += unit[37];
                }
                else
                {
                  unit[1] -= unit[37];
                }
              }

              unit[30] = 1;
            }
          }
          else if (unit[29] != 8 && unit[29] != 9)
          {
            // For the player the combo counters also reset after being hurt; enemies whose target
            // is the escort are not pushed back.
            if (unit[29] == 0)
            {
              if (unit[4] != 7 && unit[4] != 6)
              {
                painter.setAnimation(unit, unit[4] % 2 + 6, 1, 0, -1, 0);
              }

              if (Painter.isAnimationDone(unit))
              {
                if (target != null)
                {
                  if (target[1] < unit[1])
                  {
                    unit[1] += unit[37];
                  }
                  else
                  {
                    unit[1] -= unit[37];
                  }
                }

                unit[30] = 0;
                unit[60] = 0;
                unit[61] = 0;
              }
            }
            else
            {
              if (unit[4] != 7 && unit[4] != 6)
              {
                painter.setAnimation(unit, unit[4] % 2 + 6, 1, 0, -1, 0);
              }

              if (Painter.isAnimationDone(unit))
              {
                if (target != null && target[29] != 1)
                {
                  if (target[1] < unit[1])
                  {
                    unit[1] += unit[37];
                  }
                  else
                  {
                    unit[1] -= unit[37];
                  }
                }

                unit[30] = 0;
              }
            }
          }
        }
        else if (unit[30] == 4)
        {
          // Removal (state 4): enemies pay score [55] and experience [54]. Below level 15, enough
          // experience raises the level, keeps the rest, adds the skill row from unlockSkill and
          // refills health. Example: level 1 with 95 gaining 10 reaches 105 of 100, giving level 2
          // with 5 left and row 1 added.
          if (unit[29] != 0 && unit[29] != 1)
          {
            score += unit[55];

            if (player[54] < 15)
            {
              player[55] += unit[54];

              if (player[55] >= xpToNextLevel[player[54] - 1])
              {
                player[55] -= xpToNextLevel[player[54] - 1];
                player[54]++;

                if (unlockSkill[player[54] - 1] != -1)
                {
                  ownedSkills.addElement(new int[] {unlockSkill[player[54] - 1]});
                }

                player[32] = player[33];
              }
            }
          }

          // A removed chain lowers its owner's chain count; removing the last one switches the
          // owner to mode 1 ([63]) and lets it walk again.
          if (unit[29] == 9 && units.elementAt(unit[63]) != null)
          {
            short[] owner = (short[])units.elementAt(unit[63]);
            owner[61]--;

            if (owner[61] == 0)
            {
              owner[63] = 1;
              owner[30] = 1;
              owner[39] = owner[40];
            }
          }

          // A removed escort hands its target back to the player and clears [65], which kind 9
          // skills need.
          if (unit[29] == 1)
          {
            if (target != null)
            {
              target[35] = (short)units.indexOf(player);
            }

            escort = null;
            player[65] = 0;
          }

          // Units counted in an area lower its live count; updateSpawns waits for that count to
          // reach 0.
          if (unit[29] != 9 && unit[29] != 1 && unit[60] != 2 && unit[58] >= 0)
          {
            areas[unit[58]][6]--;
          }

          // A group 2 death shows the level message and ends both skill timers.
          if (unit[29] != 1 && unit[60] == 2)
          {
            messageShown = true;
            player[63] = 0;
            player[62] = 0;
            player[34] = attackPower[player[54] - 1];
          }

          // The removed unit skips the re-sort at the end of the loop, as it is no longer linked.
          removeUnit(units, unit);
          continue;
        }
        else if (unit[30] == 10)
        {
          // End pose (state 10): the player plays animation 14 or 15, stops the music and starts
          // returnTimer toward the level-end state. Unless [12] is 2, it first waits for the
          // current animation to finish.
          if (unit[29] == 0)
          {
            if (player[12] != 2)
            {
              if (Painter.isAnimationDone(player) && player[4] != 14 && player[4] != 15)
              {
                returnTimer = returnDelay;
                painter.setAnimation(player, player[4] % 2 + 14, 1, 0, -1, 0);
                super.stopMusic();
                super.playSound(9);
              }
            }
            else if (player[4] != 14 && player[4] != 15)
            {
              returnTimer = returnDelay;
              painter.setAnimation(player, player[4] % 2 + 14, 1, 0, -1, 0);
              super.stopMusic();
              super.playSound(9);
            }
          }
        }
        else if (unit[30] == 5)
        {
          // Knockdown (state 5).
          if (unit[29] == 6)
          {
            // A live type 6 flies toward the point damageTarget stored (its target's x and y 69);
            // updateUnits then sends it back to attacking.
            if (unit[32] > 0)
            {
              if (unit[4] != 2)
              {
                painter.setAnimation(unit, 2, 2, 0, -1, 0);
              }

              if (unit[31] == 1)
              {
                unit[1] -= unit[37];
              }
              else if (unit[31] == 2)
              {
                unit[1] += unit[37];
              }
              else if (unit[31] == 3)
              {
                unit[2] -= unit[38];
              }
              else if (unit[31] == 4)
              {
                unit[2] += unit[38];
              }
            }
            else if (unit[60] == 2)
            {
              // A dead group 2 type 6 clears the field with retreatUnits, blocks input through
              // inMenu and plays its death before removal.
              retreatUnits();

              if (unit[4] != 3)
              {
                painter.setAnimation(unit, 3, 1, 0, -1, 0);
                player[30] = 0;
                inMenu = true;
              }

              if (Painter.isAnimationDone(unit))
              {
                unit[30] = 4;
              }
            }
            else
            {
              unit[30] = 4;
            }
          }
          else if (unit[29] == 7)
          {
            if (unit[32] <= 0)
            {
              if (unit[60] == 2)
              {
                retreatUnits();

                if (unit[4] != 8 && unit[4] != 9)
                {
                  painter.setAnimation(unit, unit[4] % 2 + 8, 1, 0, -1, 0);
                  player[30] = 0;
                  inMenu = true;
                }

                if (Painter.isAnimationDone(unit))
                {
                  unit[30] = 4;
                }
              }
              else
              {
                unit[30] = 4;
              }
            }
          }
          else if (unit[29] == 8)
          {
            if (unit[32] <= 0)
            {
              if (unit[60] == 2)
              {
                retreatUnits();

                if (unit[4] != 3)
                {
                  painter.setAnimation(unit, 3, 1, 0, -1, 0);
                  player[30] = 0;
                  inMenu = true;
                }

                if (Painter.isAnimationDone(unit))
                {
                  unit[30] = 4;
                }
              }
              else
              {
                unit[30] = 4;
              }
            }
          }
          else if (unit[29] == 9)
          {
            if (unit[32] <= 0)
            {
              unit[30] = 4;
            }
          }
          else if (unit[29] == 0)
          {
            // The player slides back two x steps per frame against its facing. When the animation
            // ends it gets up, or, with no health left, the defeat state starts.
            if (unit[4] != 9 && unit[4] != 8 && target != null)
            {
              painter.setAnimation(unit, 1 - target[4] % 2 + 8, 1, 0, -1, 0);
            }

            if (Painter.isAnimationDone(unit))
            {
              unit[30] = 6;
              unit[60] = 0;
              unit[61] = 0;

              if (player[32] <= 0)
              {
                BaseMidlet.state = 8;
                resultCard = null;
              }
            }
            else
            {
              if (unit[4] % 2 > 0)
              {
                unit[1] -= unit[37] * 2;
              }
              else
              {
                unit[1] += unit[37] * 2;
              }

              if (painter.getFrameIndex(player, player[7]) == painter.getLastFrame(unit[3], unit[4]))
              {
                spawnProjectile(2, -1, unit[1], unit[2], 13);
              }
            }
          }
          else if (unit[29] == 5)
          {
            // Type 5 dying as group 2 runs the boss death. Otherwise, after the knockdown it moves
            // half the lane width away (left when facing +x or when a boss limit exists, else
            // right) and half the lane height into the other half from its target, then gets up
            // or, without health, is removed.
            if (unit[60] == 2 && unit[32] <= 0)
            {
              retreatUnits();

              if (unit[4] != 10 && unit[4] != 11)
              {
                painter.setAnimation(unit, unit[4] % 2 + 10, 1, 0, -1, 0);
                player[30] = 0;
                inMenu = true;
              }

              if (Painter.isAnimationDone(unit))
              {
                unit[30] = 4;
              }
            }
            else
            {
              if (unit[4] != 9 && unit[4] != 8 && target != null)
              {
                painter.setAnimation(unit, 1 - target[4] % 2 + 8, 1, 0, -1, 0);
              }

              if (Painter.isAnimationDone(unit))
              {
                unit[30] = 6;

                if (target != null)
                {
                  painter.setAnimation(unit, 1 - target[4] % 2 + 8, -1, 0, -1, 0);
                }

                if (unit[4] % 2 > 0)
                {
                  unit[1] -= (laneRight - laneLeft) / 2;
                }
                else if (bossActive && bossLimitX != 0)
                {
                  unit[1] -= (laneRight - laneLeft) / 2;
                }
                else
                {
                  unit[1] += (laneRight - laneLeft) / 2;
                }

                if (target != null)
                {
                  if (target[2] < (laneTop + laneBottom) / 2)
                  {
                    unit[2] += (laneBottom - laneTop) / 2;
                  }
                  else
                  {
                    unit[2] -= (laneBottom - laneTop) / 2;
                  }
                }

                if (unit[32] <= 0)
                {
                  unit[30] = 4;
                }
              }
            }
          }
          else
          {
            // Others slide back 10 px per frame during the knockdown, then get up or, without
            // health, are removed.
            if (unit[4] != 9 && unit[4] != 8 && target != null)
            {
              painter.setAnimation(unit, 1 - target[4] % 2 + 8, 1, 0, -1, 0);
            }

            if (Painter.isAnimationDone(unit))
            {
              unit[30] = 6;

              if (unit[32] <= 0)
              {
                unit[30] = 4;
              }
            }
            else if (unit[4] % 2 > 0)
            {
              unit[1] -= 10;
            }
            else
            {
              unit[1] += 10;
            }
          }
        }
        else if (unit[30] == 6)
        {
          // Getting up (state 6) returns to idle when its animation ends.
          if (unit[29] == 5)
          {
            if (Painter.isAnimationDone(unit))
            {
              unit[30] = 0;
            }
          }
          else
          {
            if (unit[4] != 11 && unit[4] != 10)
            {
              painter.setAnimation(unit, unit[4] % 2 + 10, 1, 0, -1, 0);
            }

            if (Painter.isAnimationDone(unit))
            {
              unit[30] = 0;
            }
          }
        }
        else if (unit[30] == 7)
        {
          if (unit[29] == 0)
          {
            if (unit[4] != 17 && unit[4] != 16)
            {
              // The combo plays frame ranges from comboFrames in pairs; [60] steps by 2 up to
              // comboLength[level - 1]. Example: level 1 (6) plays 0-1, 2-3 and 4-5.
              painter.setAnimation(unit, unit[4] % 2 + 16, 1, comboFrames[unit[60]], comboFrames[unit[60] + 1], 0);
            }

            // [39] counts down every combo frame, and each key 16 press refills it. While it is
            // positive, a finished segment chains into the next pair; when it runs out, the combo
            // ends with the current segment.
            unit[39]--;

            if (unit[39] > 0)
            {
              if (Painter.isAnimationDone(unit))
              {
                unit[60] += 2;

                if (unit[60] >= comboLength[unit[54] - 1])
                {
                  unit[60] = 0;
                  unit[61] = 0;
                  unit[30] = 1;
                }
                else
                {
                  painter.setAnimation(unit, unit[4], 1, comboFrames[unit[60]], comboFrames[unit[60] + 1], 0);
                }
              }
            }
            else if (Painter.isAnimationDone(unit))
            {
              unit[60] = 0;
              unit[61] = 0;
              unit[30] = 1;
            }

            // From step 10, the last segment (frames 19 to 36), frames 21 to 24 carry the player
            // forward by [38], 25 to 30 lift it toward laneTop, and later frames bring it down
            // again.
            if (unit[60] >= 10)
            {
              int frame;

              if ((frame = painter.getFrameIndex(player, player[7])) > 20 && frame <= 24)
              {
                unit[1] += unit[4] % 2 > 0 ? unit[38] : -unit[38];
              }
              else if (frame > 24 && frame <= 30)
              {
                if (unit[2] > laneTop)
                {
                  unit[2] -= unit[38];
                }
              }
              else if (frame > 30)
              {
                unit[2] += unit[38];
              }
            }
          }
        }
        else if (unit[30] == 8)
        {
          // Skill (state 8) begins here. On the first frame ([68] 0) the row's animation starts
          // and [68] becomes 1, so the start effect applies once; updateUnits finishes the skill
          // when the animation ends.
          if (unit[29] == 0)
          {
            if (skillTable[player[67]][0] == 0)
            {
              if (player[68] == 0)
              {
                if (player[4] != 12 && player[4] != 13)
                {
                  painter.setAnimation(player, player[4] % 2 + 12, 1, 0, -1, 0);
                }

                player[68] = 1;
              }
            }
            else if (skillTable[player[67]][0] == 4)
            {
              if (player[68] == 0)
              {
                if (player[4] != 22 && player[4] != 23)
                {
                  painter.setAnimation(player, player[4] % 2 + 22, 1, 0, -1, 0);
                }

                player[68] = 1;
                // Kinds 4 and 5 scale attack by the row's value in percent until updateUnits
                // restores the level value. Example: attack 10 with 600 becomes 60.
                player[34] = (short)(player[34] * skillTable[player[67]][2] / 100);
              }
            }
            else if (skillTable[player[67]][0] == 5)
            {
              if (player[68] == 0)
              {
                if (player[4] != 26 && player[4] != 27)
                {
                  painter.setAnimation(player, player[4] % 2 + 26, 1, 0, -1, 0);
                }

                player[68] = 1;
                player[34] = (short)(player[34] * skillTable[player[67]][2] / 100);
              }
            }
            else if (skillTable[player[67]][0] == 1)
            {
              if (player[68] == 0)
              {
                if (player[4] != 24 && player[4] != 25)
                {
                  painter.setAnimation(player, player[4] % 2 + 24, 1, 0, -1, 0);
                }

                player[68] = 1;
              }
            }
            else if (skillTable[player[67]][0] == 3)
            {
              // Kind 3 multiplies attack once, when its animation starts, and moves the player 5
              // px per frame in its facing while the skill lasts.
              if (player[4] != 18 && player[4] != 19)
              {
                painter.setAnimation(player, player[4] % 2 + 18, 1, 0, -1, 0);
                player[34] = (short)(player[34] * skillTable[player[67]][2] / 100);
              }

              player[68] = 1;

              if (unit[4] % 2 > 0)
              {
                unit[1] += 5;
              }
              else
              {
                unit[1] -= 5;
              }
            }
            else if (skillTable[player[67]][0] == 2)
            {
              if (player[68] == 0)
              {
                if (player[4] != 12 && player[4] != 13)
                {
                  painter.setAnimation(player, player[4] % 2 + 12, 1, 0, -1, 0);
                }

                player[68] = 1;
                // Kind 2 also releases a kind 10 effect at the player.
                spawnProjectile(10, units.indexOf(player), player[1], player[2], player[4] % 2 + 2);
              }
            }
            else if (skillTable[player[67]][0] == 6)
            {
              if (player[68] == 0)
              {
                if (player[4] != 12 && player[4] != 13)
                {
                  painter.setAnimation(player, player[4] % 2 + 12, 1, 0, -1, 0);
                }

                player[68] = 1;
              }
            }
            else if (skillTable[player[67]][0] == 7)
            {
              if (player[68] == 0)
              {
                if (player[4] != 12 && player[4] != 13)
                {
                  painter.setAnimation(player, player[4] % 2 + 12, 1, 0, -1, 0);
                }

                player[68] = 1;
              }
            }
            else if (skillTable[player[67]][0] == 8)
            {
              if (player[68] == 0)
              {
                if (player[4] != 12 && player[4] != 13)
                {
                  painter.setAnimation(player, player[4] % 2 + 12, 1, 0, -1, 0);
                }

                player[68] = 1;
              }
            }
            else if (skillTable[player[67]][0] == 9 && player[68] == 0)
            {
              if (player[4] != 12 && player[4] != 13)
              {
                painter.setAnimation(player, player[4] % 2 + 12, 1, 0, -1, 0);
              }

              player[68] = 1;
            }
          }
          else if (unit[29] == 1 && Painter.isAnimationDone(unit))
          {
            // An escort in state 8 is removed when its strike animation ends.
            unit[30] = 4;
          }
        }
        else if (unit[30] == -1 && (unit[4] == 2 || unit[4] == 3))
        {
          // A frozen unit (state -1) drops its walk animation for the idle one of the same facing.
          painter.setAnimation(unit, unit[4] % 2, 1, 0, -1, 0);
        }

        // Each fighter is kept within the lane limits and off items after moving.
        clampToLane(unit);
      }
      else if (unit[20] == 1)
      {
        if (unit[29] == 0)
        {
          // Kind 6 travels 5 px per frame while its owner is the player and the player is still at
          // combo step 6 ([60]); otherwise it ends.
          if (unit[31] == 6)
          {
            if (player == (short[])units.elementAt(unit[30]))
            {
              if (player[60] == 6)
              {
                unit[1] += unit[4] % 2 > 0 ? 5 : -5;
              }
              else
              {
                unit[29] = 1;
              }
            }
          }
          else if (unit[31] == 8)
          {
            // Kind 8 uses [32] as a frame counter and moves 10 px per frame for one twentieth of
            // the lane width in frames. Example: a 160 px lane gives 8 frames and 80 px.
            if (unit[32] < (laneRight - laneLeft) / 20)
            {
              if (unit[4] % 2 > 0)
              {
                unit[1] += 10;
              }
              else
              {
                unit[1] -= 10;
              }

              unit[32]++;
            }
            else
            {
              unit[29] = 1;
            }
          }
          else if (unit[31] == 5)
          {
            // Kind 5 frees its owner to walk again when its animation ends.
            if (Painter.isAnimationDone(unit))
            {
              unit[29] = 1;
              short[] owner;

              if ((owner = (short[])units.elementAt(unit[30])) != null)
              {
                owner[30] = 1;
                owner[39] = owner[40];
              }
            }
          }
          else if (unit[31] == 7)
          {
            // Kind 7 summons the escort at the player and sets [65].
            if (Painter.isAnimationDone(unit))
            {
              unit[29] = 1;
              createEscort(player[1], player[2]);
              player[65] = 1;
            }
          }
          else if (unit[31] == 9)
          {
            // Kind 9 moves 10 px per frame until its animation ends.
            if (unit[4] % 2 > 0)
            {
              unit[1] += 10;
            }
            else
            {
              unit[1] -= 10;
            }

            if (Painter.isAnimationDone(unit))
            {
              unit[29] = 1;
            }
          }
          else if (Painter.isAnimationDone(unit))
          {
            unit[29] = 1;
          }
        }
        else if (unit[29] == 1)
        {
          // Finished effects ([29] 1) are removed on the next pass.
          removeUnit(units, unit);
          continue;
        }
      }
      else if (unit[20] == 2)
      {
        if (unit[29] == 1)
        {
          // Items being hit switch to their breaking animation.
          if (unit[30] != 2 && unit[4] == 0)
          {
            painter.setAnimation(unit, 1, 1, 0, -1, 0);
          }
        }
        else if (unit[29] == 2)
        {
          removeUnit(units, unit);
          continue;
        }
      }

      // Each unit that is still linked is re-sorted in both lists by its new position.
      sortLinks(units, unit, 2, yOrderHead, 16);
      sortLinks(units, unit, 1, xOrderHead, 18);
    }
  }

  private void tickTimers ()
  {
    for (int i = 0; i < units.size(); i++)
    {
      short[] unit;

      if ((unit = (short[])units.elementAt(i)) != null && unit[20] == 0)
      {
        // The player's own timers live in its slots; when [62] ends, the level's attack value
        // comes back.
        if (unit[29] == 0)
        {
          if (player[62] > 0)
          {
            player[62]--;

            if (player[62] == 0)
            {
              player[34] = attackPower[player[54] - 1];
            }
          }

          if (player[63] > 0)
          {
            player[63]--;
          }

          if (player[64] > 0)
          {
            player[64]--;
          }

          // [70] counts down from 10 after each hit. When it expires, the combo [69] pays a bonus
          // by its size and resets. Example: 10 hits pay 30 points and 10 experience.
          if (player[70] > 0)
          {
            player[70]--;

            // combo bonus once the hit chain has expired
            if (player[70] == 0)
            {
              if (player[69] >= 5 && player[69] < 9)
              {
                score += player[69] * 2;
                player[55] += 5;
              }
              else if (player[69] >= 9 && player[69] < 15)
              {
                score += player[69] * 3;
                player[55] += 10;
              }
              else if (player[69] >= 15)
              {
                score += player[69] * 4;
                player[55] += 15;
              }

              player[69] = 0;
            }
          }
        }
        else if (unit[29] >= 2 && unit[59] > 0)
        {
          // Frozen enemies, whose [59] a kind 9 shot set to 50, return to idle when it ends.
          unit[59]--;

          if (unit[59] == 0)
          {
            unit[30] = 0;
          }
        }
      }
    }
  }

  // Removes everything except the player and the defeated boss
  private void retreatUnits ()
  {
    for (int i = 0; i < units.size(); i++)
    {
      short[] unit;

      // Keeps the player and any group 2 fighter of types 5 to 8. Other fighters go to removal in
      // moveUnits, which also pays their score and experience and lowers area counts; effects end
      // and items break.
      if ((unit = (short[])units.elementAt(i)) != null && (unit[20] != 0 || unit[29] != 0)
          && (unit[20] != 0 || unit[29] < 5 || unit[29] > 8 || unit[60] != 2))
      {
        if (unit[20] == 0)
        {
          unit[30] = 4;
        }
        else if (unit[20] == 2)
        {
          unit[29] = 2;
        }
        else if (unit[20] == 1)
        {
          unit[29] = 1;
        }
      }
    }

    // [70] of 1 makes the next tickTimers end the combo and pay its bonus.
    player[70] = 1;
  }

  private boolean hasEnemyInLane (short[] unit)
  {
    for (int i = 0; i < units.size(); i++)
    {
      short[] enemy;

      // Takes the first live fighter of type 2 to 4 whose x is inside the visible lane (camera
      // offset plus laneLeft to laneRight) as the unit's target. A different previous target that
      // is still a live fighter is sent back to the player.
      if ((enemy = (short[])units.elementAt(i)) != null && enemy[20] == 0 && enemy[29] >= 2 && enemy[29] <= 4
          && enemy[1] > super.grid[super.layers.length - 1][0] + laneLeft
          && enemy[1] < super.grid[super.layers.length - 1][0] + laneRight)
      {
        if (unit[35] != -1)
        {
          short[] previous;

          if ((previous = (short[])units.elementAt(unit[35])) == null)
          {
            unit[35] = (short)i;
          }
          else if (previous != enemy && previous[20] == 0)
          {
            previous[35] = (short)units.indexOf(player);
          }
        }

        unit[35] = (short)i;
        return true;
      }
    }

    short[] previous;

    // With no such enemy, the old target, if alive, is handed to the player and the unit's target
    // is cleared.
    if (unit[35] != -1 && (previous = (short[])units.elementAt(unit[35])) != null && previous[20] == 0)
    {
      previous[35] = (short)units.indexOf(player);
    }

    unit[35] = -1;
    return false;
  }

  private void attackTarget (short[] attacker, short[] target)
  {
    // Hits only when the attacker's attack boxes meet the target's body: the target is hurt, loses
    // the attacker's attack value and turns on the attacker.
    if (checkRange(attacker, (short)2))
    {
      target[30] = 3;
      target[32] -= attacker[34];
      target[35] = (short)units.indexOf(attacker);

      // A hit player fills the gauge by gaugeOnHurt and, while [63] runs, regains 5 health.
      if (target[29] == 0)
      {
        if (player[59] < 3)
        {
          player[57] += gaugeOnHurt[player[54] - 1];

          if (player[57] >= player[58])
          {
            player[57] = 0;
            player[59]++;
          }
        }

        if (player[63] > 0)
        {
          player[32] += 5;
        }
      }

      // While [64] runs, the escort's hits take all of the target's health.
      if (attacker[29] == 1 && player[64] > 0)
      {
        target[32] = 0;
      }

      // Hits within the window count toward knockdown; reaching [42] hits, or any hit by a type 4,
      // knocks the target down.
      if (target[41] <= 0)
      {
        target[43] = target[44];
      }

      target[41]++;

      if (target[41] == target[42])
      {
        target[30] = 5;
        target[43] = 0;
      }
      else if (attacker[29] == 4)
      {
        target[30] = 5;
        target[43] = 0;
      }

      if (target[32] <= 0)
      {
        target[30] = 5;
      }
    }
  }

  private void fireShots (short[] shot)
  {
    // A shot with no owner (-1) or with a removed owner does nothing.
    if (shot[30] == -1)
    {
      return;
    }

    short[] owner;

    if ((owner = (short[])units.elementAt(shot[30])) == null)
    {
      return;
    }

    for (int i = 0; i < units.size(); i++)
    {
      short[] enemy;

      // Hurts every fighter other than the player and escort that is in states -1 to 2 and
      // overlaps the shot, by the owner's attack. Each hit fills the gem gauge, extends the combo
      // and spawns kind 0 and 1 effects; types 8 and 9 take the damage without the hurt state.
      if ((enemy = (short[])units.elementAt(i)) != null && enemy[20] == 0 && enemy[29] != 0 && enemy[29] != 1
          && enemy[30] >= -1 && enemy[30] <= 2 && overlaps(shot, enemy))
      {
        if (enemy[29] != 8 && enemy[29] != 9)
        {
          enemy[30] = 3;
        }

        enemy[32] -= owner[34];

        if (player[59] < 3)
        {
          player[57] += gaugeOnHit[player[54] - 1];

          if (player[57] >= player[58])
          {
            player[57] = 0;
            player[59]++;
          }
        }

        player[69]++;
        player[70] = 10;

        // Kind 9 shots apply the skill in use to types below 6: value 1 knocks down and value 2
        // freezes for 50 frames.
        if (shot[31] == 9 && enemy[29] < 6)
        {
          if (skillTable[player[67]][2] == 1)
          {
            enemy[30] = 5;
          }
          else if (skillTable[player[67]][2] == 2)
          {
            enemy[30] = -1;
            enemy[59] = 50;
          }
        }

        if (enemy[32] <= 0)
        {
          enemy[30] = 5;
        }

        spawnProjectile(0, -1, enemy[1], enemy[2], 10);
        spawnProjectile(1, -1, enemy[1], enemy[2], 11);
      }
    }
  }

  private void damageTarget (short[] unit, short[] target)
  {
    // Checks whether the target's attack boxes, or the player's for a unit that doesn't target the
    // player, strike this unit; otherwise only the cooldown ticks.
    if (checkRange(unit, (short)4))
    {
      if (unit[29] != 8 && unit[29] != 9)
      {
        unit[30] = 3;
      }

      if (unit[41] <= 0)
      {
        unit[43] = unit[44];
      }

      unit[41]++;

      // On reaching the knockdown count, type 7 flips its mode [36] instead of falling, type 6
      // stores a flight point and falls, and others fall except types 8 and 9.
      if (unit[41] == unit[42])
      {
        if (unit[29] == 7)
        {
          unit[36] = (short)((unit[36] + 1) % 2);
        }
        else if (unit[29] == 6)
        {
          unit[64] = 69;
          unit[63] = target[1];
          unit[30] = 5;
        }
        else if (unit[29] != 8 && unit[29] != 9)
        {
          unit[30] = 5;
        }

        unit[43] = 0;
      }

      if (unit[29] != 1)
      {
        spawnProjectile(0, -1, unit[1], unit[2], 10);

        if (unit[29] != 8 && unit[29] != 9)
        {
          spawnProjectile(1, -1, unit[1], unit[2], 11);
        }
      }

      // [45] marks a strike by the player found in checkMelee: the damage is then the player's
      // attack and the gauge fills. Otherwise the target's attack applies.
      if (unit[45] == 1)
      {
        unit[32] -= player[34];

        if (player[59] < 3)
        {
          player[57] += gaugeOnHit[player[54] - 1];

          if (player[57] >= player[58])
          {
            player[57] = 0;
            player[59]++;
          }
        }

        unit[45] = 0;
      }
      else
      {
        unit[32] -= target[34];
      }

      // A hit from the player fills the gauge and extends the combo. While [64] runs, a hit from
      // the escort takes all of the unit's health.
      if (target[29] == 0)
      {
        if (player[59] < 3)
        {
          player[57] += gaugeOnHit[player[54] - 1];

          if (player[57] >= player[58])
          {
            player[57] = 0;
            player[59]++;
          }
        }

        player[69]++;
        player[70] = 10;
      }
      else if (target[29] == 1 && player[64] > 0)
      {
        unit[32] = 0;
      }

      if (unit[32] <= 0)
      {
        unit[30] = 5;
        return;
      }
    }
    else if (unit[39] > 0)
    {
      unit[39]--;
    }
  }

  private static void saveLastPos (short[] unit)
  {
    // [46] and [47] keep the position from before this frame's move.
    unit[46] = unit[1];
    unit[47] = unit[2];
  }

  private void clampToLane (short[] unit)
  {
    if (unit[29] == 0)
    {
      // The player can't leave the visible lane sideways; the x from before the move comes back.
      if (unit[1] < super.grid[super.layers.length - 1][0] + laneLeft)
      {
        unit[1] = unit[46];
      }
      else if (unit[1] > super.grid[super.layers.length - 1][0] + laneRight)
      {
        unit[1] = unit[46];
      }

      // Touching an unused trigger item opens the random event state.
      if (checkTrigger())
      {
        BaseMidlet.state = 3;
        super.playMusic(10);
      }

      // The first gem opens reward 0.
      if (!rewardTaken[0] && player[59] > 0)
      {
        BaseMidlet.state = 9;
        rewardType = 0;
      }

      // Passing the point 58 px before bossX opens reward 2 once, with the bubble at bossX in
      // screen coordinates, mid-lane.
      if (!rewardTaken[2] && player[1] > bossX - 58)
      {
        BaseMidlet.state = 9;
        rewardType = 2;

        if (bubble == null)
        {
          bubble = painter.createSprite(bossX - super.grid[super.layers.length - 1][0],
                                        (laneTop + laneBottom) / 2, 28, 2, 2, 0, -1, 2);
        }
        else
        {
          bubble[1] = (short)(bossX - super.grid[super.layers.length - 1][0]);
          bubble[2] = (short)((laneTop + laneBottom) / 2);
          painter.setAnimation(bubble, 2, 2, 0, -1, 2);
        }

        rewardTaken[2] = true;
      }
    }

    // While a boss limit is set, fighters of types below 8 can't pass it.
    if (bossActive && bossLimitX != 0 && unit[29] < 8 && unit[1] > bossLimitX)
    {
      unit[1] = unit[46];
    }

    // The player and escort are stopped by items. A walking escort first plans a detour, then both
    // coordinates are restored, which also undoes chooseDirection's probing.
    if (unit[29] <= 1 && checkBlocked(unit))
    {
      if (unit[29] >= 1 && unit[30] == 1)
      {
        chooseDirection(unit);
      }

      unit[1] = unit[46];
      unit[2] = unit[47];
    }
  }

  // Searches for a way around an obstacle and stores the detour in slots 48 and 49
  private void chooseDirection (short[] unit)
  {
    // [49] keeps the blocked direction. Probing moves the unit one step at a time and counts the
    // steps in [48]; clampToLane restores the position afterwards.
    unit[49] = unit[31];

    // Blocked sideways: it tries down until clear (detour 4). If the bottom comes first, it starts
    // over upward (detour 3) and gives up at the top.
    if (unit[31] == 1 || unit[31] == 2)
    {
      unit[48] = 0;

      do
      {
        if (unit[2] >= laneBottom)
        {
          unit[48] = 0;
          unit[2] = unit[47];

          do
          {
            if (unit[2] <= laneTop)
            {
              return;
            }

            unit[2] -= unit[38];
            unit[48]++;
          }
          while (checkBlocked(unit));

          unit[31] = 3;
          unit[30] = 9;
          return;
        }

        unit[2] += unit[38];
        unit[48]++;
      }
      while (checkBlocked(unit));

      unit[31] = 4;
      unit[30] = 9;
    }
    else if (unit[31] == 3 || unit[31] == 4)
    {
      // Blocked vertically: it probes along +x when facing odd, otherwise along -x, until clear
      // (detour 2 or 1).
      unit[48] = 0;

      do
      {
        if (unit[4] % 2 > 0)
        {
          unit[1] += unit[37];
          unit[48]++;
        }
        else
        {
          unit[48] = 0;
          unit[1] = unit[46];

          do
          {
            if (unit[4] % 2 != 0)
            {
              return;
            }

            unit[1] -= unit[37];
            unit[48]++;
          }
          while (checkBlocked(unit));

          unit[31] = 1;
          unit[30] = 9;
          return;
        }
      }
      while (checkBlocked(unit));

      unit[31] = 2;
      unit[30] = 9;
    }
  }

  private static void faceTarget (short[] unit, short[] target)
  {
    if (target == null)
    {
      return;
    }

    // Sets the goal x: the player's x itself, or for other targets a trackingRadius for the unit's
    // type on the near side. [54] is used when the target is left of the unit, [55] otherwise.
    if (target[29] == 0)
    {
      unit[54] = target[1];
      unit[55] = target[1];
    }
    else
    {
      unit[54] = (short)(target[1] + BaseScreen.trackingRadius[unit[29]]);
      unit[55] = (short)(target[1] - BaseScreen.trackingRadius[unit[29]]);
    }

    // Lines up y first, then x; within one step on both axes, direction 0 means in place.
    if (target[1] < unit[1])
    {
      if (target[2] > unit[2] + unit[38])
      {
        unit[31] = 4;
      }
      else if (target[2] < unit[2] - unit[38])
      {
        unit[31] = 3;
      }
      else if (unit[54] > unit[1] + unit[37])
      {
        unit[31] = 2;
      }
      else if (unit[54] < unit[1] - unit[37])
      {
        unit[31] = 1;
      }
      else
      {
        unit[31] = 0;
      }
    }
    else
    {
      if (target[2] > unit[2] + unit[38])
      {
        unit[31] = 4;
      }
      else if (target[2] < unit[2] - unit[38])
      {
        unit[31] = 3;
      }
      else if (unit[55] > unit[1] + unit[37])
      {
        unit[31] = 2;
      }
      else if (unit[55] < unit[1] - unit[37])
      {
        unit[31] = 1;
      }
      else
      {
        unit[31] = 0;
      }
    }
  }

  private void chaseTarget (short[] unit, short[] target)
  {
    if (target == null)
    {
      return;
    }

    // The goal x is trackingRadius to either side of the target, and the near side is used, [56]
    // when the target is left. A boss limit caps the right-hand goal. Example: radius 40, target
    // at 100 and unit at 200 with step 10 aim at 140 and move -x.
    unit[56] = (short)(target[1] + BaseScreen.trackingRadius[unit[29]]);
    unit[57] = (short)(target[1] - BaseScreen.trackingRadius[unit[29]]);

    if (bossActive && bossLimitX != 0 && unit[56] > bossLimitX)
    {
      unit[56] = bossLimitX;
    }

    unit[30] = 1;

    // Mode 1 aligns y before x and mode 0 x before y; on arrival the unit goes idle.
    if (unit[36] == 1)
    {
      if (target[1] < unit[1])
      {
        if (target[2] > unit[2] + unit[38])
        {
          unit[31] = 4;
        }
        else if (target[2] < unit[2] - unit[38])
        {
          unit[31] = 3;
        }
        else if (unit[56] > unit[1] + unit[37])
        {
          unit[31] = 2;
        }
        else if (unit[56] < unit[1] - unit[37])
        {
          unit[31] = 1;
        }
        else
        {
          unit[31] = 0;
          unit[30] = 0;
        }
      }
      else
      {
        if (target[2] > unit[2] + unit[38])
        {
          unit[31] = 4;
        }
        else if (target[2] < unit[2] - unit[38])
        {
          unit[31] = 3;
        }
        else if (unit[57] > unit[1] + unit[37])
        {
          unit[31] = 2;
        }
        else if (unit[57] < unit[1] - unit[37])
        {
          unit[31] = 1;
        }
        else
        {
          unit[31] = 0;
          unit[30] = 0;
        }
      }
    }
    else if (unit[36] == 0)
    {
      if (target[1] < unit[1])
      {
        if (unit[56] > unit[1] + unit[37])
        {
          unit[31] = 2;
        }
        else if (unit[56] < unit[1] - unit[37])
        {
          unit[31] = 1;
        }
        else if (target[2] > unit[2] + unit[38])
        {
          unit[31] = 4;
        }
        else if (target[2] < unit[2] - unit[38])
        {
          unit[31] = 3;
        }
        else
        {
          unit[31] = 0;
          unit[30] = 0;
        }
      }
      else
      {
        if (unit[57] > unit[1] + unit[37])
        {
          unit[31] = 2;
        }
        else if (unit[57] < unit[1] - unit[37])
        {
          unit[31] = 1;
        }
        else if (target[2] > unit[2] + unit[38])
        {
          unit[31] = 4;
        }
        else if (target[2] < unit[2] - unit[38])
        {
          unit[31] = 3;
        }
        else
        {
          unit[31] = 0;
          unit[30] = 0;
        }
      }
    }
  }

  // Wanders towards a random point on screen and picks a new one on arrival
  private void chooseTarget (short[] unit)
  {
    // (0, 0) in [63] and [64] means no wander point yet; points are random inside the visible
    // lane.
    if (unit[63] == 0 && unit[64] == 0)
    {
      unit[63] = (short)(GameStore.random(laneRight - laneLeft) + laneLeft + super.grid[super.layers.length - 1][0]);
      unit[64] = (short)(GameStore.random(laneBottom - laneTop) + laneTop);
    }

    // Axis order follows the mode as in chaseTarget, and a new point is drawn on arrival.
    if (unit[36] == 1)
    {
      if (unit[64] > unit[2] + unit[38])
      {
        unit[31] = 4;
      }
      else if (unit[64] < unit[2] - unit[38])
      {
        unit[31] = 3;
      }
      else if (unit[63] > unit[1] + unit[37])
      {
        unit[31] = 2;
      }
      else if (unit[63] < unit[1] - unit[37])
      {
        unit[31] = 1;
      }
      else
      {
        unit[63] = (short)(GameStore.random(laneRight - laneLeft) + laneLeft + super.grid[super.layers.length - 1][0]);
        unit[64] = (short)(GameStore.random(laneBottom - laneTop) + laneTop);
      }
    }
    else if (unit[36] == 0)
    {
      if (unit[63] > unit[1] + unit[37])
      {
        unit[31] = 2;
      }
      else if (unit[63] < unit[1] - unit[37])
      {
        unit[31] = 1;
      }
      else if (unit[64] > unit[2] + unit[38])
      {
        unit[31] = 4;
      }
      else if (unit[64] < unit[2] - unit[38])
      {
        unit[31] = 3;
      }
      else
      {
        unit[63] = (short)(GameStore.random(laneRight - laneLeft) + laneLeft + super.grid[super.layers.length - 1][0]);
        unit[64] = (short)(GameStore.random(laneBottom - laneTop) + laneTop);
      }
    }
  }

  private boolean stepForward (short[] unit)
  {
    // Moves one step in direction [31] and switches to walk animation 2 or 3; vertical steps stop
    // at the lane. Returns false without moving while [11] is nonzero.
    if (unit[11] == 0)
    {
      if (unit[31] == 1)
      {
        if (unit[4] != 2)
        {
          painter.setAnimation(unit, 2, 2, 0, -1, 0);
        }

        unit[1] -= unit[37];
      }
      else if (unit[31] == 2)
      {
        if (unit[4] != 3)
        {
          painter.setAnimation(unit, 3, 2, 0, -1, 0);
        }

        unit[1] += unit[37];
      }
      else if (unit[31] == 3)
      {
        if (unit[4] != 3 && unit[4] != 2)
        {
          painter.setAnimation(unit, unit[4] % 2 + 2, 2, 0, -1, 0);
        }

        if (unit[2] > laneTop)
        {
          unit[2] -= unit[38];
        }
      }
      else if (unit[31] == 4)
      {
        if (unit[4] != 3 && unit[4] != 2)
        {
          painter.setAnimation(unit, unit[4] % 2 + 2, 2, 0, -1, 0);
        }

        if (unit[2] < laneBottom)
        {
          unit[2] += unit[38];
        }
      }

      return true;
    }

    return false;
  }

  private void stepSideways (short[] unit)
  {
    // Like stepForward, but walks with animation 0 and ignores [11].
    if (unit[4] != 0)
    {
      painter.setAnimation(unit, 0, 2, 0, -1, 0);
    }

    if (unit[31] == 1)
    {
      unit[1] -= unit[37];
    }
    else if (unit[31] == 2)
    {
      unit[1] += unit[37];
    }
    else if (unit[31] == 3)
    {
      if (unit[2] > laneTop)
      {
        unit[2] -= unit[38];
      }
    }
    else if (unit[31] == 4)
    {
      if (unit[2] < laneBottom)
      {
        unit[2] += unit[38];
      }
    }
  }

  private boolean checkRange (short[] unit, short kind)
  {
    // Dispatches by kind: 1 blocked by an item, 2 the unit's attack reaches the target's body, 3
    // the target is inside the unit's reach box, 4 the target's or player's attack reaches the
    // unit.
    if (kind == 1)
    {
      return checkBlocked(unit);
    }

    if (kind == 3)
    {
      return checkRanged(unit);
    }

    if (kind == 2)
    {
      return checkAdjacent(unit);
    }

    if (kind == 4)
    {
      return checkMelee(unit);
    }

    return false;
  }

  // Tests the unit against every attack box of its target, then of the player
  private boolean checkMelee (short[] unit)
  {
    if (unit[35] == -1)
    {
      return false;
    }

    short[] target = (short[])units.elementAt(unit[35]);
    updateFrameBox(unit, 25, 0);
    updateFrameBox(unit, 21, 1);

    // Roles come in pairs from 2: one box at offset 25 and one at 21, and both must overlap the
    // unit's body pair. After each pair the next role is probed, and an empty box ends the loop.
    int role = 2;

    do
    {
      updateFrameBox(target, 25, role);
      updateFrameBox(target, 21, role + 1);

      if (boxesOverlap(unit, 25, target, 25) && boxesOverlap(unit, 21, target, 21))
      {
        return true;
      }

      updateFrameBox(target, 25, role + 2);

      if (target[25] == 32767)
      {
        role = 0;
      }
      else
      {
        role += 2;
      }
    }
    while (role > 0);

    // A unit that isn't the escort and doesn't target the player is also checked against the
    // player's attack, and [45] tells damageTarget the player struck.
    if (unit[29] != 1 && target[29] != 0)
    {
      int playerRole = 2;

      do
      {
        updateFrameBox(player, 25, playerRole);
        updateFrameBox(player, 21, playerRole + 1);

        if (boxesOverlap(unit, 25, player, 25) && boxesOverlap(unit, 21, player, 21))
        {
          unit[45] = 1;
          return true;
        }

        updateFrameBox(player, 25, playerRole + 2);

        if (player[25] == 32767)
        {
          playerRole = 0;
        }
        else
        {
          playerRole += 2;
        }
      }
      while (playerRole > 0);
    }

    return false;
  }

  private boolean checkRanged (short[] unit)
  {
    // Only fighters of types 1 to 7 in animations 0 to 3 check. The unit's role 2 box, stored at
    // offset 50, must meet the target's body.
    if (unit[20] == 0 && unit[29] >= 1 && unit[29] <= 7 && unit[4] <= 3)
    {
      if (unit[35] == -1)
      {
        return false;
      }

      short[] target;

      if ((target = (short[])units.elementAt(unit[35])) == null)
      {
        return false;
      }

      updateFrameBox(target, 25, 0);
      updateFrameBox(unit, 50, 2);

      if (boxesOverlap(unit, 50, target, 25))
      {
        return true;
      }
    }

    return false;
  }

  private boolean checkAdjacent (short[] unit)
  {
    if (unit[35] == -1)
    {
      return false;
    }

    // The unit's attack pair (roles 2 and 3) must meet the target's body pair.
    short[] target = (short[])units.elementAt(unit[35]);
    updateFrameBox(target, 25, 0);
    updateFrameBox(target, 21, 1);
    updateFrameBox(unit, 25, 2);
    updateFrameBox(unit, 21, 3);

    if (boxesOverlap(target, 25, unit, 25) && boxesOverlap(target, 21, unit, 21))
    {
      return true;
    }

    return false;
  }

  private boolean overlaps (short[] a, short[] b)
  {
    // Compares the body pairs (roles 0 and 1) of both units.
    updateFrameBox(a, 25, 0);
    updateFrameBox(a, 21, 1);
    updateFrameBox(b, 25, 0);
    updateFrameBox(b, 21, 1);

    if (boxesOverlap(a, 25, b, 25) && boxesOverlap(a, 21, b, 21))
    {
      return true;
    }

    return false;
  }

  private boolean checkBlocked (short[] unit)
  {
    // Compares the unit's role 0 box with role 0 of each item.
    updateFrameBox(unit, 25, 0);

    for (int i = 0; i < units.size(); i++)
    {
      short[] item;

      if ((item = (short[])units.elementAt(i)) != null && item[20] == 2)
      {
        updateFrameBox(item, 25, 0);

        if (boxesOverlap(item, 25, unit, 25))
        {
          return true;
        }
      }
    }

    return false;
  }

  private boolean isItemHit (short[] item)
  {
    updateFrameBox(item, 25, 0);
    updateFrameBox(item, 21, 1);

    // Checks the player's attack pairs first, then shots of kinds 6 and 8.
    int role = 2;

    do
    {
      updateFrameBox(player, 25, role);
      updateFrameBox(player, 21, role + 1);

      if (boxesOverlap(player, 25, item, 25) && boxesOverlap(player, 21, item, 21))
      {
        return true;
      }

      updateFrameBox(player, 25, role + 2);

      if (player[25] == 32767)
      {
        role = 0;
      }
      else
      {
        role += 2;
      }
    }
    while (role > 0);

    for (int i = 0; i < units.size(); i++)
    {
      short[] shot;

      if ((shot = (short[])units.elementAt(i)) != null && shot[20] == 1 && (shot[31] == 6 || shot[31] == 8))
      {
        updateFrameBox(shot, 25, 0);
        updateFrameBox(shot, 21, 1);

        if (boxesOverlap(shot, 25, item, 25) && boxesOverlap(shot, 21, item, 21))
        {
          return true;
        }
      }
    }

    return false;
  }

  private boolean checkTrigger ()
  {
    // Compares the player's body with role 1 of each unused trigger item (state 2, [29] 0); a hit
    // marks the item used, so each trigger fires once.
    updateFrameBox(player, 25, 0);

    for (int i = 0; i < units.size(); i++)
    {
      short[] item;

      if ((item = (short[])units.elementAt(i)) != null && item[20] == 2 && item[30] == 2 && item[29] == 0)
      {
        updateFrameBox(item, 25, 1);

        if (boxesOverlap(player, 25, item, 25))
        {
          item[29] = 1;
          return true;
        }
      }
    }

    return false;
  }

  private void spawnProjectile (int kind, int ownerIndex, int x, int y, int anim)
  {
    // Effects use animation set 10, appear one pixel below the given y and start active ([29] 0);
    // an ownerIndex of -1 means no owner.
    short[] effect;
    (effect = painter.createSizedSprite(x, y + 1, 10, anim, 1, 0, -1, 0, 17))[20] = 1;
    effect[31] = (short)kind;
    effect[29] = 0;
    effect[30] = (short)ownerIndex;
    addUnit(effect);
  }

  // Follows the player, never scrolling back past the reached limit or beyond the active area
  private void updateCamera ()
  {
    // The camera x is the last layer's offset. While an area is active, the camera stays inside
    // activeArea[3]..[4]; afterwards cameraMinX keeps it from going left of the furthest area
    // start reached.
    int minX = cameraMinX;
    int maxX = 100000;

    if (activeArea != null)
    {
      minX = activeArea[3];
      maxX = activeArea[4];
    }

    if (minX > cameraMinX)
    {
      cameraMinX = minX;
    }

    int wanted;
    int delta = (wanted = player[1] - 88) - super.grid[super.layers.length - 1][0];

    if (wanted < minX && delta < 0)
    {
      delta = 0;
    }

    if (wanted > maxX && delta > 0)
    {
      delta = 0;
    }

    // At most 5 px per frame; scrollLayers counts in hundredths of a full-width pixel, hence the *
    // 100.
    if (delta > 5)
    {
      delta = 5;
    }

    if (delta < -5)
    {
      delta = -5;
    }

    scrollLayers(super.grid, delta * 100);
  }

  private void addItem (int spriteId, int itemState, int size, int x, int y)
  {
    short[] item;

    // Items are [20] 2 with [30] as their state; a failed sprite creation adds nothing.
    if ((item = painter.createSizedSprite(x, y, spriteId, 0, 1, 0, -1, 0, size)) == null)
    {
      return;
    }

    item[20] = 2;
    item[30] = (short)itemState;
    addUnit(item);
  }

  private void startLevel (int x, int y)
  {
    // The player gets health 100, a gauge maximum of 400, level 1 and that level's attack, and the
    // score resets.
    player = null;
    player = painter.createSizedSprite(x, y, 9, 1, 1, 0, -1, 0, 55);

    if (player == null)
    {
      return;
    }

    player[20] = 0;
    player[29] = 0;
    player[37] = unitSteps[player[29]][0];
    player[38] = unitSteps[player[29]][1];
    player[40] = cooldownTable[player[29]];
    player[44] = hitWindowTable[player[29]];
    player[42] = knockdownHitsTable[player[29]];
    player[33] = 100;
    player[32] = player[33];
    player[58] = 400;
    player[54] = 1;
    player[34] = attackPower[player[54] - 1];
    player[56] = xpToNextLevel[player[54] - 1];
    player[35] = -1;
    score = 0;
    addUnit(player);
  }

  private short[] createUnit (int spriteId, int type, int mode, int size, int x, int y, int hp,
                             int attack, int xp, int scoreValue, int group)
  {
    short[] unit;

    if ((unit = painter.createSizedSprite(x, y, spriteId, 0, 1, 0, -1, 0, size)) == null)
    {
      return null;
    }

    // [60] is the map group (2 for a boss); hp, attack, xp and score come from the map object.
    // [58] is the area slot, -1 until spawnFromMap counts the unit in an area.
    unit[20] = 0;
    unit[58] = -1;
    unit[29] = (short)type;
    unit[36] = (short)mode;
    // Speed, cooldown, hit window and knockdown count come from the tables by type.
    unit[37] = unitSteps[unit[29]][0];
    unit[38] = unitSteps[unit[29]][1];
    unit[40] = cooldownTable[unit[29]];
    unit[44] = hitWindowTable[unit[29]];
    unit[42] = knockdownHitsTable[unit[29]];
    unit[33] = (short)hp;
    unit[32] = unit[33];
    unit[34] = (short)attack;
    unit[54] = (short)xp;
    unit[55] = (short)scoreValue;
    unit[30] = 0;
    unit[60] = (short)group;
    addUnit(unit);
    return unit;
  }

  private void createEscort (int x, int y)
  {
    // The escort is type 1 in mode 2 with health 100, and takes its step, cooldown and knockdown
    // from the type 1 table rows.
    escort = painter.createSizedSprite(x, y, 11, 1, 1, 0, -1, 0, 40);

    if (escort == null)
    {
      return;
    }

    escort[20] = 0;
    escort[29] = 1;
    escort[36] = 2;
    escort[37] = unitSteps[escort[29]][0];
    escort[38] = unitSteps[escort[29]][1];
    escort[40] = cooldownTable[escort[29]];
    escort[44] = hitWindowTable[escort[29]];
    escort[42] = knockdownHitsTable[escort[29]];
    escort[33] = 100;
    escort[32] = escort[33];
    // The escort's attack grows with the player's level through escortAttack.
    escort[34] = escortAttack[player[54] - 1];
    escort[35] = -1;
    escort[30] = 0;
    addUnit(escort);
  }

  private void drawWorld (Graphics g, boolean draw, boolean frozen)
  {
    // Layers draw back to front, each limited to pieces overlapping its 176 px view. Units follow
    // in ascending y, so those with larger y cover those above them, then the hud and, while an
    // escort exists, its hud.
    painter.setClip(0, 0, 176, 208);

    for (int i = 0; i < super.layers.length; i++)
    {
      if (super.layers[i] != null)
      {
        for (int j = 0; j < super.layers[i].length; j++)
        {
          int[] piece;

          if ((piece = super.layers[i][j])[1] >= super.grid[i][0] && piece[0] <= super.grid[i][0] + 176)
          {
            painter.drawFrame(g, null, piece[0] - super.grid[i][0], 0, piece[2], piece[3], piece[4]);
          }
        }
      }
    }

    short[] unit = null;

    while ((unit = linkedItem(units, unit, yOrderHead, 16, 0)) != null)
    {
      painter.drawSprite(g, unit, -super.grid[super.layers.length - 1][0], 0, draw, frozen);
    }

    painter.drawSprite(g, hud, 0, 0, draw, frozen);

    if (escort != null)
    {
      painter.drawSprite(g, escortHud, 0, 0, draw, frozen);
    }
  }

  private void drawPlayState (Graphics g)
  {
    // The world is drawn with paused passed as the frozen flag.
    drawWorld(g, true, paused);

    if (loadingVisible && loadingFrame != null)
    {
      painter.paintSprite(g, loadingFrame);
    }

    // The bubble shows until its animation ends.
    if (showBubble && bubble != null)
    {
      painter.paintSprite(g, bubble);

      if (Painter.isAnimationDone(bubble))
      {
        showBubble = false;
      }
    }

    if (messageShown)
    {
      painter.drawFrame(g, null, 0, 0, 37, 0, 0);
    }

    if (paused)
    {
      painter.drawFrame(g, null, 0, 0, 35, 2, 0);
    }
  }

  private void drawSkillPanel (Graphics g)
  {
    painter.paintSpriteAt(g, skillPanel, 0, 0);
  }

  private void updateSkillMenu ()
  {
    handleSkillInput();
  }

  private void handleSkillInput ()
  {
    // Keys 12 and 13 move the list cursor, key 11 closes the list, and key 16 buys the skill under
    // the cursor.
    if (BaseMidlet.isKeyPressed(12))
    {
      scrollUp(menuLayout);
    }
    else if (BaseMidlet.isKeyPressed(13))
    {
      scrollDown(menuLayout);
    }
    else if (BaseMidlet.isKeyPressed(11))
    {
      BaseMidlet.state = 5;
    }
    else if (BaseMidlet.isKeyPressed(16))
    {
      // selectSkill has already spent the gems. The first purchase shows reward 1, and the skill is
      // used when that screen closes. On failure the previous skill is restored.
      if (selectSkill())
      {
        if (rewardTaken[1])
        {
          player[66] = player[67];
          player[30] = 8;
          BaseMidlet.state = 5;
        }
        else
        {
          BaseMidlet.state = 9;
          rewardType = 1;
          bubble = null;
          rewardTaken[1] = true;
        }
      }
      else
      {
        player[67] = player[66];
      }
    }

    BaseMidlet.clearKeys();
  }

  private boolean selectSkill ()
  {
    // Sets [67] to the row under the cursor so buySkill checks that row's cost.
    int[] entry = (int[])ownedSkills.elementAt(menuLayout[0]);
    player[67] = (short)entry[0];
    return buySkill();
  }

  private void drawEventScreen (Graphics g)
  {
    if (titleFrame != null)
    {
      painter.paintSprite(g, titleFrame);
    }

    if (subtitleFrame != null)
    {
      painter.paintSprite(g, subtitleFrame);
    }
  }

  private void updateEvent ()
  {
    // waitingChoice stays true while the text reveals; updateChoice waits for it to turn false.
    if (titleFrame == null)
    {
      titleFrame = painter.createSprite(0, 0, 27, 0, 1, 0, -1, 0);
    }

    if (textReady)
    {
      waitingChoice = advanceText(pendingText, textLayout, charDelay, lineDelay);
    }

    updateChoice();
  }

  // Random event: a new skill, a health change or a score change
  private void rollEvent ()
  {
    if (rollResult == null)
    {
      rollResult = new int[2];
      rollPool = new Vector();

      // A pool of upgrade numbers 0 to 6, each removed once taken; number n refers to skillTable
      // row n + 10.
      for (int i = 0; i < 7; i++)
      {
        rollPool.addElement(new int[] {i});
      }
    }

    int roll;

    // A roll of 0 to 19 tries a skill upgrade; when none can be placed, it rolls again within 20
    // to 99. 20 to 59 changes health (halve or refill), and 60 and up changes score by 300 either
    // way, floored at 0.
    if ((roll = GameStore.random(100)) >= 0 && roll < 20)
    {
      rollResult[0] = 0;

      if (rollPool.size() > 0)
      {
        int index = GameStore.random(rollPool.size());
        int[] entry = (int[])rollPool.elementAt(index);

        if (placeUpgrade(entry[0]))
        {
          rollResult[1] = entry[0];
          rollPool.removeElementAt(index);
          poolChanged = true;
        }
        else
        {
          roll = GameStore.random(80) + 20;
        }
      }
      else
      {
        roll = GameStore.random(80) + 20;
      }
    }

    if (roll >= 20 && roll < 60)
    {
      rollResult[0] = 1;
      int pick = GameStore.random(2);
      rollResult[1] = pick;

      if (rollResult[1] == 0)
      {
        // Halving uses integer division: health 45 becomes 22.
        player[32] /= 2;
      }
      else
      {
        player[32] = player[33];
      }
    }
    else if (roll >= 60)
    {
      rollResult[0] = 1;
      int pick = GameStore.random(2);
      rollResult[1] = pick + 2;

      if (rollResult[1] == 2)
      {
        score -= 300;

        if (score < 0)
        {
          score = 0;
        }
      }
      else
      {
        score += 300;
      }
    }
  }

  // Upgrades an owned skill of the same kind or adds a new one
  private boolean placeUpgrade (int upgrade)
  {
    // Upgrade n is skill row n + 10. An owned row of the same kind is replaced for kinds 2 to 5;
    // for kind 6, only the next tier, whose cost is one higher, replaces it (row 5 to 13, then 13
    // to 14). A kind 9 upgrade is added as a new entry. Anything else fails, and rollEvent rolls
    // again.
    for (int j = 0; j < ownedSkills.size(); j++)
    {
      int[] entry = (int[])ownedSkills.elementAt(j);

      if (skillTable[entry[0]][0] == skillTable[upgrade + 10][0])
      {
        if (skillTable[entry[0]][0] >= 2 && skillTable[entry[0]][0] <= 5)
        {
          entry[0] = upgrade + 10;
          return true;
        }

        if (skillTable[entry[0]][0] == 6)
        {
          if (skillTable[entry[0]][1] == skillTable[upgrade + 10][1] - 1)
          {
            entry[0] = upgrade + 10;
            return true;
          }

          return false;
        }

        return false;
      }

      if (skillTable[upgrade + 10][0] == 9)
      {
        ownedSkills.addElement(new int[] {upgrade + 10});
        return true;
      }
    }

    return false;
  }

  private void updateChoice ()
  {
    // Once the text is out, key 18 returns to play; clearing textReady makes the next event roll
    // again.
    if (!waitingChoice)
    {
      if (BaseMidlet.isKeyPressed(18))
      {
        textReady = false;
        waitingChoice = true;
        BaseMidlet.state = 5;
        charDelay = 2;
        lineDelay = 3;
        super.playMusic(2 + levelIndex);
        BaseMidlet.clearKeys();
      }
    }
    else
    {
      // While the text reveals, holding key 16 switches to the fast delays.
      if (BaseMidlet.getKeyState(16) != 0)
      {
        charDelay = 0;
        lineDelay = 1;
        return;
      }

      charDelay = 2;
      lineDelay = 3;
    }
  }

  private void drawLoadingFrame (Graphics g)
  {
    if (loadingFrame != null)
    {
      painter.paintSprite(g, loadingFrame);
    }

    if (loadingEscort != null)
    {
      painter.paintSprite(g, loadingEscort);
    }
  }

  // Loading screen between levels; the work is spread over several frames
  private void updateLoading ()
  {
    if (loadingFrame == null)
    {
      loadingFrame = painter.createSprite(0, 0, 30, 2, 1, 0, -1, 0);
      super.stopMusic();
      loadingTimer = 0;
    }
    else
    {
      // Loading is spread over frames paced by loadingTimer (0 to 50), which also fills the bar;
      // the loadingStep flags make each step run once.
      if (loadingTimer < 50)
      {
        loadingTimer++;
      }

      // A new game (lastLevel) builds the level state, then plays the intro.
      if (levelIndex == lastLevel)
      {
        if (loadingTimer > 20 && loadingStep[0])
        {
          initLevel();
          loadingStep[0] = false;
          loadingStep[1] = true;
        }
        else if (loadingTimer == 50 && loadingStep[1])
        {
          delayTimer = 10;
          loadingStep[1] = false;
        }

        if (delayTimer > 0)
        {
          delayTimer--;

          if (delayTimer == 0)
          {
            BaseMidlet.state = 6;
            introFrame = null;
          }
        }
      }
      else if (levelIndex == creditsLevel)
      {
        // The credits level waits for the bar to fill, then starts the credits.
        if (loadingTimer == 50 && loadingStep[0])
        {
          delayTimer = 10;
          loadingStep[0] = false;
        }

        if (delayTimer > 0)
        {
          delayTimer--;

          if (delayTimer == 0)
          {
            BaseMidlet.state = 10;
            super.playMusic(6);
          }
        }
      }
      else
      {
        // A normal level loads the map first, then rebuilds the unit list with the player and
        // spawns, then enters play with the skill timers cleared.
        if (loadingTimer > 10 && loadingStep[0])
        {
          loadLevel(levelIndex);
          loadingStep[0] = false;
          loadingStep[1] = true;
        }
        else if (loadingTimer > 25 && loadingStep[1])
        {
          try
          {
            bossActive = false;
            escort = null;
            units.removeAllElements();
            addUnit(player);
            player[35] = -1;
            spawnFromMap();
          }
          catch (Exception exception)
          {
            exception.printStackTrace();
          }

          loadingStep[1] = false;
          loadingStep[2] = true;
        }
        else if (loadingTimer == 50 && loadingStep[2])
        {
          delayTimer = 10;
          loadingStep[2] = false;
        }

        if (delayTimer > 0)
        {
          delayTimer--;

          if (delayTimer == 0)
          {
            painter.setAnimation(loadingFrame, 1, 1, 0, -1, 0);
            loadingVisible = true;
            inMenu = false;
            player[63] = 0;
            player[62] = 0;
            player[34] = attackPower[player[54] - 1];
            BaseMidlet.state = 5;
            super.playMusic(2 + levelIndex);
            player[30] = 0;

            // The player is turned to face +x, the odd animation of its pair.
            if (player[4] % 2 == 0)
            {
              player[4]++;
            }
          }
        }
      }
    }

    BaseMidlet.clearKeys();
  }

  private void drawIntroFrame (Graphics g)
  {
    if (introFrame != null)
    {
      painter.setClip(0, 0, 176, 208);
      painter.paintSpriteAt(g, introFrame, 0, 0);
    }
  }

  private void updateIntro ()
  {
    // The first call creates the intro sprite for step 0; introNextStep restarts it on the next
    // step's frames.
    if (introFrame == null)
    {
      introFrame = painter.createSprite(0, 0, 33, 0, 1, introTimings[introStep], introTimings[introStep + 1] - 1, 0);
      super.playMusic(7);
    }
    else if (introNextStep)
    {
      painter.setAnimation(introFrame, 0, 1, introTimings[introStep], introTimings[introStep + 1] - 1, 0);
      introNextStep = false;
    }

    if (introTextReady)
    {
      introTextDone = advanceText(pendingText, textLayout, charDelay, lineDelay);
    }

    checkIntroEnd();

    // Steps 0 to 3 each play introTimings[step] to introTimings[step + 1] - 1 and wait for the
    // text, because introTextDone stays true while the text reveals. After step 3, the first level
    // loads. A skip in checkIntroEnd has already left the intro.
    if (BaseMidlet.state == 6 && Painter.isAnimationDone(introFrame) && !introTextDone)
    {
      if (introStep < 3)
      {
        introStep++;
        introTextReady = false;
        introNextStep = true;
        return;
      }

      BaseMidlet.state = 4;
      charDelay = 2;
      lineDelay = 3;
      introTextReady = false;
      introNextStep = false;
      introStep = 0;
      loadingEscort = null;
      loadingFrame = null;
      loadingStep[0] = true;
      levelIndex = 0;
      BaseMidlet.clearKeys();
    }
  }

  // Skips the intro on any key
  private void checkIntroEnd ()
  {
    // Skipping needs introFrame[13] above 10. Otherwise the text delays are reset to normal each
    // frame, so holding a key doesn't speed the intro text.
    if (introFrame[13] > 10 && BaseMidlet.anyKeyPressed())
    {
      BaseMidlet.state = 4;
      charDelay = 2;
      lineDelay = 3;
      introTextReady = false;
      introNextStep = false;
      introStep = 0;
      loadingEscort = null;
      loadingFrame = null;
      loadingStep[0] = true;
      levelIndex = 0;
      BaseMidlet.clearKeys();
      return;
    }

    charDelay = 2;
    lineDelay = 3;
  }

  private void drawEndingFrame (Graphics g)
  {
    drawWorld(g, true, true);

    if (!endingDone)
    {
      if (tallyCard != null)
      {
        painter.paintSprite(g, tallyCard);
      }

      if (resultCard != null)
      {
        painter.paintSprite(g, resultCard);
      }
    }
    else
    {
      // After the tally, the loadingFrame animation plays over the frozen world.
      painter.paintSprite(g, loadingFrame);
    }
  }

  private void updateEnding ()
  {
    if (!endingDone)
    {
      // Sequence: card 35, then card 34, then the level bonus, then loadingFrame's animation, then
      // the next level, or the menu after the last one.
      if (resultCard == null && tallyCard == null)
      {
        painter.setAnimation(loadingFrame, 0, 1, 0, -1, 0);
        resultCard = painter.createSprite(0, 0, 35, 0, 1, 0, -1, 0);
      }

      if (resultCard != null && Painter.isAnimationDone(resultCard))
      {
        if (tallyCard == null)
        {
          tallyCard = painter.createSprite(0, 0, 34, 0, 1, 0, -1, 0);
        }

        resultCard = null;
      }

      if (tallyCard != null && Painter.isAnimationDone(tallyCard))
      {
        tallyCard = null;
        endingDone = true;
        score += levelCost[levelIndex] + levelBonus[levelIndex];
      }
    }
    else if (Painter.isAnimationDone(loadingFrame))
    {
      // levelIndex 4 is creditsLevel, so after level 3 the loading state leads to the credits.
      levelIndex++;

      if (levelIndex < levelCount)
      {
        BaseMidlet.state = 4;
        loadingFrame = null;
        loadingStep[0] = true;
        loadingEscort = null;
      }
      else
      {
        BaseMidlet.state = 1;
        super.playMusic(0);
      }
    }

    BaseMidlet.clearKeys();
  }

  private void drawDefeatCard (Graphics g)
  {
    drawWorld(g, true, true);

    if (resultCard != null)
    {
      painter.paintSprite(g, resultCard);
    }
  }

  private void updateDefeat ()
  {
    // Shows the defeat card once, ending the combo and playing sound 8.
    if (resultCard == null)
    {
      resultCard = painter.createSprite(0, 0, 35, 1, 1, 0, -1, 0);
      player[69] = 0;
      super.stopMusic();
      super.playSound(8);
    }
    else if (Painter.isAnimationDone(resultCard))
    {
      // When the card ends the same level reloads with health 100 and no gems; the score is
      // recorded in the table and reset.
      BaseMidlet.state = 4;
      resultCard = null;
      loadingFrame = null;
      loadingStep[0] = true;
      loadingEscort = null;
      player[32] = 100;
      flushScores();
      score = 0;
      player[59] = 0;
      player[57] = 0;
    }

    BaseMidlet.clearKeys();
  }

  private void drawRewardFrame (Graphics g)
  {
    drawWorld(g, true, true);

    if (bubble != null)
    {
      painter.paintSprite(g, bubble);
    }

    if (rewardFrame != null)
    {
      painter.paintSprite(g, rewardFrame);
    }
  }

  private void updateReward ()
  {
    if (bubble != null)
    {
      // The reward panel appears when the bubble's animation 2 ends, or at once for reward 1,
      // which has no bubble.
      if (bubble[4] == 2 && !rewardTextPending && Painter.isAnimationDone(bubble))
      {
        painter.setAnimation(bubble, 2, 1, 0, 0, 0);

        if (rewardFrame == null)
        {
          rewardFrame = painter.createSprite(0, 0, 36, 0, 1, 0, -1, 0);
        }
        else
        {
          painter.setAnimation(rewardFrame, 0, 1, 0, -1, 0);
        }
      }
    }
    else if (rewardType == 1)
    {
      if (rewardFrame == null)
      {
        rewardFrame = painter.createSprite(0, 0, 36, 0, 1, 0, -1, 0);
      }
      else
      {
        painter.setAnimation(rewardFrame, 0, 1, 0, -1, 0);
      }
    }

    if (rewardTextPending)
    {
      rewardTextDone = advanceText(pendingText, textLayout, charDelay, lineDelay);
    }

    handleRewardInput();
  }

  private void handleRewardInput ()
  {
    if (rewardTextPending)
    {
      if (!rewardTextDone)
      {
        // With normal delays, key 16 closes the reward; reward 1 then uses the bought skill.
        if (charDelay != 0 || lineDelay != 1)
        {
          if (BaseMidlet.isKeyPressed(16))
          {
            bubble = null;
            rewardFrame = null;
            rewardTextDone = false;
            rewardTextPending = false;
            rewardTextReady = false;
            BaseMidlet.state = 5;

            if (rewardType == 1)
            {
              player[66] = player[67];
              player[30] = 8;
            }
          }

          BaseMidlet.clearKeys();
          return;
        }

        // With the fast delays still on from holding key 16, closing waits until the key is
        // released, so the press that sped the text doesn't also close it.
        if (BaseMidlet.getKeyState(16) == 0)
        {
          charDelay = 2;
          lineDelay = 3;
          BaseMidlet.clearKeys();
        }
      }
      else
      {
        if (BaseMidlet.getKeyState(16) != 0)
        {
          charDelay = 0;
          lineDelay = 1;
          return;
        }

        charDelay = 2;
        lineDelay = 3;
      }
    }
  }

  private void drawCreditsFrame (Graphics g)
  {
    painter.drawFrame(g, null, 0, 0, 33, 1, 0);
  }

  private void updateCredits ()
  {
    scrollCredits();

    // When the bottom of the text reaches y 104, the credits wait creditsFrames frames. They then
    // return to the menu, drop the resume entry, store the score and reset it.
    if (creditsY + creditsHeight <= 104)
    {
      creditsFrames--;

      if (creditsFrames <= 0)
      {
        BaseMidlet.state = 1;
        super.playMusic(0);

        if (mainMenu.size() > 7)
        {
          mainMenu.removeElementAt(mainMenu.size() - 1);
          menuIndex = 0;
          painter.setAnimation(cursorFrame, 1, 1, 0, -1, 0);
        }

        creditsLines = null;
        creditsStarted = false;
        saveScores();
        score = 0;
        BaseMidlet.clearKeys();
      }
    }
    else
    {
      creditsY -= scrollSpeed;
    }
  }

  private void scrollCredits ()
  {
    if (creditsStarted)
    {
      if (BaseMidlet.getKeyState(16) != 0)
      {
        scrollSpeed = 5;
        return;
      }

      scrollSpeed = 2;
    }
  }

  private void initMenu ()
  {
    super.setLoading(true);

    // Entries are built once. Each int is the entry's code and also the cursor animation shown for
    // it, and entry 7 or 8 depends on the sound state.
    if (mainMenu == null)
    {
      mainMenu = new Vector();
      mainMenu.addElement(new int[] {1});
      mainMenu.addElement(new int[] {3});
      mainMenu.addElement(new int[] {4});
      mainMenu.addElement(new int[] {5});
      mainMenu.addElement(new int[] {6});

      if (super.isSoundEnabled())
      {
        mainMenu.addElement(new int[] {7});
      }
      else
      {
        mainMenu.addElement(new int[] {8});
      }

      mainMenu.addElement(new int[] {9});
    }

    cursorFrame = painter.createSprite(0, 0, 1, 0, 2, 0, -1, 0);
    statsFrame = painter.createSprite(0, 0, 27, 0, 1, 0, -1, 0);
    short[] part = painter.getPart(1, 0, 0, 1);
    cursorFrame[2] = painter.getAttr(part, 2);
    cursorFrame[1] = painter.getAttr(part, 1);
    painter.setAnimation(cursorFrame, 1, 1, 0, -1, 0);
    super.setDisplayMode(0);
    super.playMusic(0);
    BaseMidlet.state = 1;
    super.setLoading(false);
  }

  private void updateMenu ()
  {
    handleMainMenu();
  }

  private void handleMainMenu ()
  {
    if (mainMenuActive)
    {
      // Keys 12 and 13 move with wrap-around: up from entry 0 goes to the last entry, and down
      // from the last goes to 0.
      if (BaseMidlet.isKeyPressed(12))
      {
        if (menuIndex == 0)
        {
          menuIndex = mainMenu.size() - 1;
        }
        else
        {
          menuIndex--;
        }

        int[] entry = (int[])mainMenu.elementAt(menuIndex);
        painter.setAnimation(cursorFrame, entry[0], 1, 0, -1, 0);
      }
      else if (BaseMidlet.isKeyPressed(13))
      {
        if (menuIndex == mainMenu.size() - 1)
        {
          menuIndex = 0;
        }
        else
        {
          menuIndex++;
        }

        int[] entry = (int[])mainMenu.elementAt(menuIndex);
        painter.setAnimation(cursorFrame, entry[0], 1, 0, -1, 0);
      }
      else if (BaseMidlet.isKeyPressed(16) || BaseMidlet.isKeyPressed(17))
      {
        int[] entry;

        if ((entry = (int[])mainMenu.elementAt(menuIndex))[0] == 7)
        {
          // The sound setting is kept as a flag in settings, which onExit and the quit entry
          // save.
          entry[0] = 8;
          painter.setAnimation(cursorFrame, entry[0], 1, 0, -1, 0);
          super.setSoundEnabled(false);
          settings = GameStore.setFlag(settings, 0, super.isSoundEnabled());
        }
        else if (entry[0] == 8)
        {
          entry[0] = 7;
          painter.setAnimation(cursorFrame, entry[0], 1, 0, -1, 0);
          super.setSoundEnabled(true);
          settings = GameStore.setFlag(settings, 0, super.isSoundEnabled());
        }
        else if (entry[0] == 9)
        {
          saveScores();
          GameStore.saveSettings(settings);
          BaseMidlet.exitApp();
        }
        else if (entry[0] == 1)
        {
          BaseMidlet.state = 4;
          // lastLevel makes updateLoading start a new game with the intro.
          levelIndex = lastLevel;
          loadingFrame = null;
          loadingEscort = null;
          loadingStep[0] = true;
        }
        else if (entry[0] == 3)
        {
          mainMenuActive = false;
        }
        else if (entry[0] == 4)
        {
          mainMenuActive = false;
        }
        else if (entry[0] == 5)
        {
          mainMenuActive = false;
        }
        else if (entry[0] == 6)
        {
          mainMenuActive = false;
        }
        else if (entry[0] == 2)
        {
          BaseMidlet.state = 5;
          super.playMusic(2 + levelIndex);
        }
      }
    }
    else if (!BaseMidlet.isKeyPressed(18) && !BaseMidlet.isKeyPressed(18))
    {
      // On an info page, keys 12 and 13 scroll it; key 18 resets its scroll and returns to the
      // list.
      if (BaseMidlet.isKeyPressed(12))
      {
        pageUp(infoLayout);
      }
      else if (BaseMidlet.isKeyPressed(13))
      {
        pageDown(infoLayout);
      }
    }
    else
    {
      resetScroll(infoLayout);
      mainMenuActive = true;
      infoReady = false;
    }

    BaseMidlet.clearKeys();
  }

  private void drawMenu (Graphics g)
  {
    // The list shows the cursor sprite; an open info page shows statsFrame, whose text parts come
    // from drawText id 62.
    if (mainMenuActive)
    {
      painter.drawFrame(g, cursorFrame, 0, 0, 1, 0, 0);
      painter.paintSprite(g, cursorFrame);
      return;
    }

    painter.paintSprite(g, statsFrame);
  }

  private boolean loadLevel (int level)
  {
    // Each area comes from an even-numbered region: [0] and [1] its x span, [2] the x where it
    // activates (88 px past its camera start), [3] and [4] the camera range, [5] the wave counter,
    // [6] live enemies. Example: 16 px tiles and columns 10, 19, 10, 29 give span 160 to 319,
    // trigger 248 and camera 160 to 304.
    super.engine.loadMap("/res/176x208.jMef", level, 0);
    areas = new int[TileMap.regions.length / 2][7];

    for (int i = 0; i < areas.length; i++)
    {
      areas[i][0] = TileMap.regions[i * 2][0] * TileMap.tileSize[0];
      areas[i][1] = (TileMap.regions[i * 2][2] + 1) * TileMap.tileSize[0] - 1;
      areas[i][3] = TileMap.regions[i * 2][6] * TileMap.tileSize[0];
      areas[i][4] = (TileMap.regions[i * 2][8] + 1) * TileMap.tileSize[0] - 176;
      areas[i][2] = TileMap.regions[i * 2][6] * TileMap.tileSize[0] + 88;
      areas[i][5] = 0;
    }

    activeArea = null;
    cameraMinX = 0;
    // getTileValue(0, 0, 2) minus 1 picks the background set, and layer widths are per mille of
    // the map width. Example: a 2000 px map and 500 give a 1000 px layer.
    int set = super.engine.getTileValue(0, 0, 2) - 1;
    int mapWidth = super.engine.startCol * TileMap.tileSize[0];
    int[] widths = new int[BaseScreen.limitSet[set].length];

    for (int j = 0; j < widths.length; j++)
    {
      widths[j] = BaseScreen.limitSet[set][j] * mapWidth / 1000;
    }

    super.layers = buildLayouts(widths, BaseScreen.tableSet[set]);
    super.grid = buildScrollRatios(mapWidth, widths);
    return true;
  }

  // Creates the map objects that belong to the active area; the rest stay for later
  private void spawnFromMap ()
  {
    for (int i = 0; i < TileMap.objects.length; i++)
    {
      if (TileMap.objects[i] == null)
      {
        continue;
      }

      // Objects read as {type, group, mode, column, row, hp, attack, xp, score}. y is counted from
      // laneTop, so row 1 lands on laneTop.
      short spriteId = TileMap.objectTypes[TileMap.objects[i][0]][0];
      short type = TileMap.objects[i][0];
      short mode = TileMap.objects[i][2];
      short group = TileMap.objects[i][1];
      short tileCol = TileMap.objects[i][3];
      short tileRow = TileMap.objects[i][4];
      int x = tileCol * TileMap.tileSize[0];
      int y = tileRow * TileMap.tileSize[1] + laneTop - TileMap.tileSize[1];

      if (type == 0)
      {
        player[1] = (short)x;
        player[2] = (short)y;
      }
      else
      {
        // Group 1 spawns on the first call, wherever it is. Other objects need an active area, x
        // inside it and a group of at most [5] + 3, so each later wave releases one more group.
        // Example: the first call takes groups up to 3, the next group 4.
        if (group != 1 && (activeArea == null || x < activeArea[0] || x > activeArea[1]
                           || group > activeArea[5] + 3))
        {
          continue;
        }

        if (type >= 2 && type <= 8)
        {
          short[] unit = createUnit(spriteId, type, mode, 65, x, y, TileMap.objects[i][5],
                                    TileMap.objects[i][6], TileMap.objects[i][7],
                                    TileMap.objects[i][8], group);

          // Counted enemies raise the area's live count and record which area they belong to;
          // groups 1 and 2 aren't counted.
          if (activeArea != null && group != 1 && group != 2)
          {
            activeArea[6]++;
            unit[58] = (short)findSpawnIndex();
          }

          // Group 2 starts the boss fight: boss music and, for type 8, a limit 20 px left of it.
          if (group == 2)
          {
            bossActive = true;
            super.playMusic(1);

            if (type == 8)
            {
              bossLimitX = (short)x;
              bossLimitX -= 20;
            }
            else
            {
              bossLimitX = 0;
            }
          }
        }
        else if (type > 8)
        {
          // Types above 8 are items with state type - 9; the first item with state 2 sets bossX.
          int itemState = type - 8 - 1;
          addItem(spriteId, itemState, 15, x, y);

          if (itemState == 2 && bossX == 0)
          {
            bossX = (short)x;
          }
        }
      }

      // Each handled object is cleared from the map so it spawns once; skipped objects stay for a
      // later call.
      TileMap.objects[i] = null;
    }

    // Each call on an active area advances its wave counter.
    if (activeArea != null)
    {
      activeArea[5]++;
    }
  }

  private int findSpawnIndex ()
  {
    // Matches by identity to find the active area's row, for the enemies' [58].
    for (int i = 0; i < areas.length; i++)
    {
      if (activeArea == areas[i])
      {
        return i;
      }
    }

    return -1;
  }

  // Activates the spawn area near the player and releases it once all its enemies are gone
  private boolean updateSpawns ()
  {
    // Nothing happens during the end pose.
    if (player[30] == 10)
    {
      return false;
    }

    short playerX = player[1];

    if (activeArea != null)
    {
      // An area waits until its live count reaches 0, then releases the next wave. If that adds
      // nothing, the area is cleared: the bubble replays (shown unless a boss is active) and the
      // camera is free again.
      if (activeArea[6] != 0)
      {
        return false;
      }

      spawnFromMap();

      if (activeArea[6] == 0)
      {
        if (bubble == null)
        {
          bubble = painter.createSprite(laneRight - laneLeft, laneTop / 2, 28, 0, 2, 0, -1, 5);
        }
        else
        {
          bubble[1] = (short)(laneRight - laneLeft);
          bubble[2] = (short)(laneTop / 2);
          painter.setAnimation(bubble, 0, 2, 0, -1, 5);
        }

        if (!bossActive)
        {
          showBubble = true;
        }
        else
        {
          showBubble = false;
        }

        activeArea = null;
      }
    }

    for (int j = 0; j < areas.length; j++)
    {
      // An area activates when the player is within one tile of its trigger x. Setting [2] to -1
      // moves the trigger off the map so it doesn't fire again.
      if (Math.abs(areas[j][2] - playerX) <= TileMap.tileSize[0] && activeArea != areas[j])
      {
        activeArea = areas[j];
        activeArea[2] = -1;
        spawnFromMap();
        break;
      }
    }

    return false;
  }

  /**
   * Indexes in use: 0 on the menu, 1 for the boss, 2 + levelIndex per level, 6 for the credits, 7
   * for the intro, 8 and 9 as sounds on defeat and at the level's end, 10 for the random event.
   */
  public static final String[] SOUND_PATHS =
  {
    "/snd/banquan", "/snd/boss", "/snd/bg1", "/snd/bg2", "/snd/bg3",
    "/snd/bg4", "/snd/staff", "/snd/word", "/snd/fail", "/snd/win",
    "/snd/black"
  };
  /**
   * Holds persistent flags, with flag 0 the sound choice; init loads it, and onExit and the quit
   * entry save it.
   */
  static String settings;
  /**
   * Record name of the high score table in GameStore.
   */
  static String scoreStoreName = "ConferTheGodSave";
  Painter painter;
  int maxLineWidth;
  private long showLoadingAt = 1L;
  private int[] highScores;
  /**
   * 2 and 3 are the normal reveal delays; 0 and 1 are the fast ones, used while key 16 is held.
   */
  private int charDelay;
  private int lineDelay;
  /**
   * Static; set by pause and toggled by key 18 in updatePlay.
   */
  private static boolean paused = false;
  private short[] skillPanel;
  /**
   * Each entry is {skill row}: row 0 first, then rows from level-ups and upgrades.
   */
  private Vector ownedSkills;
  /**
   * Levels 0 to 3 are played; 4 is creditsLevel, and lastLevel starts a new game.
   */
  private int levelIndex;
  /**
   * -1 marks a new game for updateLoading.
   */
  private int lastLevel = -1;
  private int creditsLevel = 4;
  private int levelCount = 5;
  private int returnTimer;
  private int returnDelay = 10;
  private static boolean bossActive;
  /**
   * Set when a boss's death starts; it blocks play input and pausing until the next level loads.
   */
  private static boolean inMenu;
  private static boolean messageShown;
  private static boolean messageReady;
  private static boolean messageDone;
  /**
   * Indexed by levelIndex 0 to 3; updateEnding adds both values to the score.
   */
  private short[] levelBonus = {1000, 1500, 2000, 2500};
  private short[] levelCost = {500, 1000, 1500, 2000};
  /**
   * [0] first gem, [1] first skill purchase, [2] reaching bossX.
   */
  private boolean[] rewardTaken = {false, false, false};
  private short rewardType;
  private short bossX;
  /**
   * Lane bounds from initLevel: laneLeft and laneRight are screen x, added to the camera offset,
   * while laneTop and laneBottom are compared with world y.
   */
  private static short laneTop = 0;
  private static short laneBottom = 0;
  private static short laneLeft = 0;
  private static short laneRight = 0;
  /**
   * All live units by index, with null holes left by removeUnit.
   */
  private Vector units;
  /**
   * {walk start, other end} of the list sorted by y (slots 16 and 17); -2 when empty.
   */
  private short[] yOrderHead;
  /**
   * The same for the list sorted by x (slots 18 and 19).
   */
  private short[] xOrderHead;
  private short[] player;
  private short[] escort;
  private short[] hud;
  private short[] escortHud;
  private short[] bubble;
  private boolean showBubble;
  private short bossLimitX;
  private int score;
  /**
   * The tables from here through comboLength are indexed by level - 1, for levels 1 to 15.
   */
  static final short[] escortAttack =
  {
    5, 6, 7, 8, 9, 10, 11, 12, 13, 14,
    15, 16, 17, 18, 19
  };
  static final short[] attackPower =
  {
    10, 12, 13, 15, 16, 18, 19, 21, 22, 24,
    25, 27, 28, 30, 31
  };
  static final short[] gaugeOnHit =
  {
    20, 20, 20, 20, 20, 20, 30, 30, 30, 30,
    30, 30, 30, 30, 30
  };
  static final short[] gaugeOnHurt =
  {
    10, 10, 10, 10, 10, 10, 15, 15, 15, 15,
    15, 15, 15, 15, 15
  };
  /**
   * Experience needed for the next level; 0 at level 15, the cap.
   */
  static final short[] xpToNextLevel =
  {
    100, 110, 130, 150, 180, 210, 240, 280, 320, 360,
    400, 450, 500, 550, 0
  };
  static final short[] comboLength =
  {
    6, 6, 8, 8, 10, 10, 10, 10, 10, 12,
    12, 12, 12, 12, 12
  };
  /**
   * Skill row added on reaching each level, or -1 for none.
   */
  static final short[] unlockSkill =
  {
    -1, 1, 7, 4, 5, 9, 2, 8, 3, 6,
    -1, -1, -1, -1, -1
  };
  /**
   * Start and end frames of the combo segments, two entries per step.
   */
  private int[] comboFrames = {0, 1, 2, 3, 4, 5, 6, 12, 13, 18, 19, 36};
  /**
   * Rows are {kind, gem cost, value}. value is a percent for kinds 2 to 6 and a mode for kind 1 (1
   * knockdown, 2 freeze).
   */
  static final short[][] skillTable =
  {
    {0, 1, 0}, {3, 1, 300}, {5, 2, 400}, {4, 3, 600}, {1, 1, 1}, {6, 1, 300}, {1, 2, 2},
    {2, 2, 30}, {7, 2, 0}, {8, 2, 0}, {3, 1, 400}, {5, 2, 600}, {4, 3, 800},
    {6, 2, 500}, {6, 3, 800}, {2, 2, 70}, {9, 3, 0}
  };
  /**
   * The tables from here through unitSteps are indexed by fighter type [29], 0 to 9.
   */
  static final short[] cooldownTable =
  {
    3, 20, 10, 15, 15, 20, 50, 20, 30, 0
  };
  static final short[] hitWindowTable =
  {
    30, 30, 30, 30, 30, 30, 30, 30, 30, 30
  };
  static final short[] knockdownHitsTable =
  {
    5, 5, 5, 5, 5, 3, 6, 5, 5, 7
  };
  /**
   * {x step, y step} per type.
   */
  static final short[][] unitSteps =
  {
    {5, 3}, {10, 5}, {10, 3}, {5, 3}, {3, 2}, {3, 2}, {3, 2}, {10, 3},
    {0, 2}, {20, 0}
  };
  /**
   * Leftmost camera x reached through areas; updateCamera stops leftward scrolling once the wanted
   * x falls below it.
   */
  int cameraMinX = 0;
  private int[] menuLayout;
  private int selectedSize;
  private int selectedColor;
  private int selectedFace;
  private int selectedStyle;
  private String[] menuItems;
  private int menuOffsetY;
  private short[] titleFrame;
  private short[] subtitleFrame;
  private int[] textLayout;
  private boolean textReady;
  private int[] rollResult;
  private String[] pendingText;
  private Vector rollPool;
  /**
   * True while event text reveals; starts true.
   */
  private boolean waitingChoice = true;
  private boolean poolChanged;
  private short[] loadingFrame;
  private int loadingTimer;
  private int delayTimer;
  private short[] loadingEscort;
  /**
   * One-shot flags for the loading steps; [0] is set before entering the loading state.
   */
  private boolean[] loadingStep = {false, false, false};
  private boolean loadingVisible;
  private short[] introFrame;
  private boolean introTextReady;
  private boolean introNextStep;
  private boolean introTextDone;
  /**
   * Frame boundaries of the four intro steps.
   */
  private short[] introTimings = {0, 1, 11, 12, 0};
  private short introStep;
  private boolean endingDone;
  private short[] tallyCard;
  private short[] resultCard;
  private short[] rewardFrame;
  private boolean rewardTextPending;
  private boolean rewardTextDone;
  private boolean rewardTextReady;
  private String[] creditsLines;
  private boolean creditsStarted;
  private int creditsY;
  private int creditsHeight;
  private static int scrollSpeed = 2;
  /**
   * Frames the credits wait at their end.
   */
  private static int creditsFrames = 30;
  private short[] cursorFrame;
  private short[] statsFrame;
  private int menuIndex = 0;
  private Vector mainMenu;
  private boolean mainMenuActive = true;
  private int[] infoLayout;
  private boolean infoReady;
  /**
   * Rows from loadLevel: {left, right, trigger x, camera min, camera max, wave, live count}.
   */
  int[][] areas;
  /**
   * The area in progress, or null; updateCamera limits the camera to its range.
   */
  int[] activeArea;
}
