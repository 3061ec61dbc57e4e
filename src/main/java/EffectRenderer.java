/*
 * Keeps a static list of running sprite effects and draws one animation frame of each per
 * drawEffects call. addEffect appends a six-int record (x, y, frame index, effect id, direction,
 * depth) whose frame index starts at zero. drawEffects looks up the effect's frame table in
 * EffectData, draws the current frame through Painter, advances the frame index and drops the
 * record after its last frame. In the general path, records whose id or image cannot be found are
 * dropped without drawing. Because the list is static, every addEffect caller feeds the same
 * drawEffects pass.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class EffectRenderer {
    /**
     * Set by the constructor; because it is static, a later construction replaces the world for
     * all code that reads it.
     */
    static GameWorld gameRef;

    public static final byte PHASE_0 = 0, PHASE_1 = 1, PHASE_2 = 2, PHASE_3 = 3, PHASE_4 = 4, PHASE_5 = 5, PHASE_6 = 6;
    /** Effect IDs */
    public static final byte EFFECT_0 = 0, EFFECT_1 = 1, EFFECT_2 = 2, EFFECT_3 = 3, EFFECT_4 = 4, EFFECT_5 = 5, EFFECT_6 = 6, EFFECT_7 = 7, EFFECT_8 = 8, EFFECT_9 = 9, EFFECT_10 = 10;
    public static final byte EFFECT_11 = 11, EFFECT_12 = 12, EFFECT_13 = 13, EFFECT_14 = 14, EFFECT_15 = 15, EFFECT_16 = 16, EFFECT_17 = 17, EFFECT_18 = 18, EFFECT_19 = 19, EFFECT_20 = 20;
    public static final byte EFFECT_21 = 21, EFFECT_22 = 22, EFFECT_23 = 23, EFFECT_24 = 24, EFFECT_25 = 25, EFFECT_26 = 26, EFFECT_27 = 27, EFFECT_28 = 28, EFFECT_29 = 29, EFFECT_30 = 30;
    public static final byte EFFECT_31 = 31, EFFECT_32 = 32, EFFECT_33 = 33, EFFECT_34 = 34;
    public static final byte EFFECT_35 = 35;
    public static final byte EFFECT_36 = 36, EFFECT_37 = 37, EFFECT_38 = 38, EFFECT_39 = 39, EFFECT_40 = 40, EFFECT_41 = 41, EFFECT_42 = 42, EFFECT_43 = 43;
    public static final byte EFFECT_44 = 44;

    /** Active effects */
    public static Vector pendingEffects = new Vector();

    public EffectRenderer (GameWorld world){
        gameRef = world;
    }

    public static void drawEffects(Graphics g) {
        int effIndex = 0, effZ = 0;	// effect index, depth
        byte effMovId = 0;	// frame ID
        short effImgId = 0;	// image ID
        int[] eff;

        // The size is re-read on each pass because records are removed mid-loop; each removal is
        // followed by i-- so the element that slides into slot i is still drawn this call.
        for(int i=0; i<pendingEffects.size(); i++) {
            eff = (int[])pendingEffects.elementAt(i);

            // effects 11, 12 and 35 use their own frame tables
            if(eff[3] != EFFECT_11 && eff[3] != EFFECT_12 && eff[3] != EFFECT_35 ) {
                // find effect index
                if((effIndex = GameWorld.indexOfByte((byte)eff[3], EffectData.effectIds)) == -1) {
                    pendingEffects.removeElementAt(i); i--;	// effect missing
                } else {
                    // find effect image index
                    effImgId = GameWorld.findEffectIndex("eft"+eff[3]);
                    if(eff[3] == EFFECT_27) effImgId = GameWorld.findEffectIndex("eft19");	// eft27 uses the eft19 image
                    if(effImgId == -1) {
                        pendingEffects.removeElementAt(i); i--;	// if effect image doesn't exist, dispose of this active effect as well
                    } else {
                        effZ = eff[5];
                        // A frame row holds the clip or frame number in column 0 and a flip flag
                        // in column 1. Columns 3 (x), 4 (x when eff[4] is nonzero) and 5 (y) hold
                        // offsets that are negated when used. The row is chosen by the record's
                        // current frame index eff[2].
                        effMovId = EffectData.effectFrames[effIndex][0][eff[2]][0];
                        if(eff[3] == EFFECT_25 && eff[2] <= 3) { effMovId = (byte)GameWorld.randomInt(5); }	// random frame
                        // XOR with 1 toggles the table's flag, so a frame stored as mirrored is
                        // drawn unmirrored when the record's direction is 1.
                        byte effImgFlip = (byte)(eff[4] == 1 ? EffectData.effectFrames[effIndex][0][eff[2]][1]^1 : EffectData.effectFrames[effIndex][0][eff[2]][1]);	// eff[4]: 1=flip
                        // Offsets are negated and narrowed back to a byte; a table value of 12
                        // gives -12, shifting the sprite 12 pixels left or up from the effect's
                        // point.
                        short effImgXPos = (short)(byte)(EffectData.effectFrames[effIndex][0][eff[2]][3]*-1), effImgXPosFlip = (short)(byte)(EffectData.effectFrames[effIndex][0][eff[2]][4]*-1), effImgYPos = (short)(byte)(EffectData.effectFrames[effIndex][0][eff[2]][5]*-1);

                        // The drawing path follows what EffectData holds for this effect. With no
                        // clip table the whole image is drawn. With clips but no frame data, the
                        // clip chosen by effMovId is drawn. With both, drawFrame composes frame
                        // effMovId.
                        if(EffectData.effectClips[effIndex]==null) {
                            Painter.drawImage(effImgId, (eff[0]+(eff[4]==0?effImgXPos:effImgXPosFlip)), eff[1]+effImgYPos, 36, effImgFlip, effZ);
                        } else {
                            if(EffectData.effectFrameData[effIndex]==null)
                            {
                                Painter.drawImageRegion(effImgId, (eff[0]+(eff[4]==0?effImgXPos:effImgXPosFlip)), eff[1]+effImgYPos, EffectData.effectClips[effIndex][effMovId], 36, effImgFlip, effZ);
                            } else {
                                Painter.drawFrame(effImgId, EffectData.effectFrameData[effIndex], EffectData.effectClips[effIndex], (eff[0]+(eff[4]==0?effImgXPos:effImgXPosFlip)), eff[1]+effImgYPos, effMovId, effImgFlip != 0, effZ);
                            }
                        }

                        // The index advances after drawing, so a table of n rows is shown over n
                        // calls and the record is removed on the call that draws row n-1.
                        if(++eff[2] >= EffectData.effectFrames[effIndex][0].length) { pendingEffects.removeElementAt(i); i--; }
                    }
                }

            } else if(eff[3] == EFFECT_11) {
                // Effect 11 steps through guardFrames with guardFrameData but takes its clips from
                // the effect-11 entry of the shared clip table; its offsets skip the byte
                // narrowing of the general path.
                effIndex = GameWorld.indexOfByte(EFFECT_11, EffectData.effectIds);
                effImgId = GameWorld.findEffectIndex("eft"+eff[3]);
                effMovId = (byte)EffectData.guardFrames[eff[2]][0];
                effZ = eff[5];
                byte effImgFlip = (byte)(eff[4] == 1 ? EffectData.guardFrames[eff[2]][1]^1 : EffectData.guardFrames[eff[2]][1]);
                short effImgXPos = (short)(EffectData.guardFrames[eff[2]][3]*-1), effImgXPosFlip = (short)(EffectData.guardFrames[eff[2]][4]*-1), effImgYPos = (short)(EffectData.guardFrames[eff[2]][5]*-1);
                Painter.drawFrame(effImgId, EffectData.guardFrameData, EffectData.effectClips[effIndex], (eff[0]+(eff[4]==0?effImgXPos:effImgXPosFlip)), eff[1]+effImgYPos, effMovId, effImgFlip != 0, effZ);
                if(++eff[2] >= EffectData.guardFrames.length) { pendingEffects.removeElementAt(i); i--; }
            } else if(eff[3] == EFFECT_12) {
                // Effect 12 is an alternate sequence on effect 11's image, clips and
                // guardFrameData, stepping through guardAltFrames instead.
                effIndex = GameWorld.indexOfByte(EFFECT_11, EffectData.effectIds);
                effImgId = GameWorld.findEffectIndex("eft"+EFFECT_11);
                effZ = eff[5];
                effMovId = (byte)EffectData.guardAltFrames[eff[2]][0];
                byte effImgFlip = (byte)(eff[4] == 1 ? EffectData.guardAltFrames[eff[2]][1]^1 : EffectData.guardAltFrames[eff[2]][1]);
                short effImgXPos = (short)(EffectData.guardAltFrames[eff[2]][3]*-1), effImgXPosFlip = (short)(EffectData.guardAltFrames[eff[2]][4]*-1), effImgYPos = (short)(EffectData.guardAltFrames[eff[2]][5]*-1);

                Painter.drawFrame(effImgId, EffectData.guardFrameData, EffectData.effectClips[effIndex], (eff[0]+(eff[4]==0?effImgXPos:effImgXPosFlip)), eff[1]+effImgYPos, effMovId, effImgFlip != 0, effZ);
                if(++eff[2] >= EffectData.guardAltFrames.length) { pendingEffects.removeElementAt(i); i--; }
            } else if(eff[3] == EFFECT_35) {
                // Effect 35 uses the eft25 image but cuts regions from its own effect35Clips,
                // indexed by column 0 of its effect35Frames row.
                effImgId = GameWorld.findEffectIndex("eft25");
                effZ = eff[5];
                effMovId = EffectData.effect35Frames[eff[2]][0];
                byte effImgFlip = (byte)(eff[4] == 1 ? EffectData.effect35Frames[eff[2]][1]^1 : EffectData.effect35Frames[eff[2]][1]);
                short effImgXPos = (short)(EffectData.effect35Frames[eff[2]][3]*-1), effImgXPosFlip = (short)(EffectData.effect35Frames[eff[2]][4]*-1), effImgYPos = (short)(EffectData.effect35Frames[eff[2]][5]*-1);

                Painter.drawImageRegion(effImgId, (eff[0]+(eff[4]==0?effImgXPos:effImgXPosFlip)), eff[1]+effImgYPos, EffectData.effect35Clips[effMovId], 36, effImgFlip, effZ);
                if(++eff[2] >= EffectData.effect35Frames.length) { pendingEffects.removeElementAt(i); i--; }
            }
        }
    }

    public static void addEffect(int effX, int effY, int effectId, int direction, int z) {
        // A new record is first drawn on the next drawEffects call; direction 1 mirrors it, and z
        // is passed to Painter as the draw depth.
        int[] eff = new int[6]; eff[0] = effX; eff[1] = effY; eff[2] = 0; eff[3] = effectId; eff[4] = direction; eff[5] = z;	// eff[2]: frame index
        pendingEffects.addElement(eff);
    }

}
