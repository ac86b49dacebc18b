public final class OpcodeDecoder {

   private GameCanvas context = null;

   public OpcodeDecoder(GameCanvas ctx) { this.context = ctx; }

   // readIndexed(int) — 高 16 位為 idx+1，低 8 位為 scriptBytes[idx]（&0xff）

   public final int readIndexed(int i) {
      // The shift applies after the add, so index 3 with byte 0xF0 gives (4 << 16) | 0xF0 =
      // 0x400F0. For any index of 0 or more, the high half is never 0.
      return (i + 1 << 16) | (this.context.scriptBytes[i] & 255);
   }

   // 依 sub/alt/main 三層選 scriptBytes，取目前位元組並把該層游標 +1

   private int nextByte() {
      // Tier priority is sub, then alt, then main. As a side effect, context.scriptBytes is left
      // pointing at the tier that was read. pos is the position before the increment, and the
      // result is 0..255; callers cast it to byte to get the signed value.
      Fighter f = this.context.activeFighter;
      short pos;
      if (f.subActive != 0) {
         this.context.scriptBytes = f.subStream;   // 子 tier
         pos = f.subIndex;
         f.subIndex++;
      } else if (f.altActive != 0) {
         this.context.scriptBytes = f.altBytes;   // 等待 tier
         pos = f.altIndex;
         f.altIndex++;
      } else {
         this.context.scriptBytes = f.mainBytes;   // 主 tier
         pos = f.mainIndex;
         f.mainIndex++;
      }
      return this.context.scriptBytes[pos] & 255;
   }

   // 清 xFlag、rewind 位元組串，並設 decodeAgain = 1 以繼續解碼

   private void restart() {
      this.context.activeFighter.xFlag = 0;
      this.context.rewind();
      // Setting decodeAgain to 1 makes decodeLoop run another pass.
      this.context.decodeAgain = 1;
   }

   // 解碼器入口：先重置 stepFlag/endFlag，子 tier 只 flush，否則視長度決定是否 rewind 後進入解碼迴圈

   final void beginDecode() {
      Fighter f = this.context.activeFighter;
      // These are cleared before the tier check, so the sub-tier path clears them too.
      f.stepFlag = 0;
      f.endFlag = 0;
      if (f.subActive != 0) {
         this.context.flushSub();   // 子 tier：只 flush
      } else {
         if (f.curLen != f.lenLimit) {   // 長度不符才重置並 rewind
            f.pendingFlag = 0;
            restart();
         } else {
            this.context.decodeAgain = 1;   // 既不 flush 也不 rewind，僅設 decodeAgain = 1
         }
         decodeLoop();
      }
   }

   // 主解碼迴圈：decodeAgain 非 0 時繼續讀下一個位元組

   public final void decodeLoop() {
      Fighter f = this.context.activeFighter;

      do {
         // decodeAgain is cleared at the top of every pass, and only a handler that sets it back to
         // 1 keeps the loop running. decodeGroup never sets it, so a parameter group ends the
         // loop. An opcode with no matching case also ends it.
         this.context.decodeAgain = 0;
         if (f.subActive != 0) {   // 子 tier 交給 flushSub
            this.context.flushSub();
            // In a do-while, continue jumps straight to the condition, so the loop stops here
            // unless flushSub set decodeAgain.
            continue;
         }
         short pos;
         if (f.altActive != 0) {   // 等待 tier
            this.context.scriptBytes = f.altBytes;
            pos = f.altIndex;
            f.altIndex++;
         } else {   // 主 tier
            this.context.scriptBytes = f.mainBytes;
            pos = f.mainIndex;
            f.mainIndex++;
         }
         int val = this.context.scriptBytes[pos] & 255;
         // Bytes 0x80..0xFF are opcodes, and 0x00..0x7F start a parameter group.
         if ((byte)val < 0) {   // op code
            dispatchOp(val);
         } else {   // 非負 → 參數組
            decodeGroup(val);
         }
      } while (this.context.decodeAgain != 0);
   }

   // 主控制碼 dispatch，由 decodeLoop 的 op code 分支呼叫

   private void dispatchOp(int opByte) {
      Fighter f = this.context.activeFighter;

      if (f.subActive != 0) {
         this.context.dispatchOpcode(opByte);   // 子 tier 內：直接交回翻譯層
         return;
      }
      // Each pair of opcodes shares a case: 0x9A and 0x9B both give 26 / 2 = 13. Values that give
      // 29..63 match nothing, leave decodeAgain at 0 and stop decodeLoop.
      switch ((opByte & 127) / 2) {
         case 4:
            markEnd();
            return;
         case 8:
            decodeEscape();
            return;
         case 24:
            jumpAlways();
            return;

         case 2:
            leaveWaitTier();
            return;
         case 13: {
            // Inside the wait tier this opcode only continues. Outside it, pendingFlag = 1 makes
            // leaveWaitTier keep mainIndex later.
            if (f.altActive != 0) {
               this.context.decodeAgain = 1;
               return;
            }
            f.pendingFlag = 1;
            enterWaitTier();
            return;
         }
         case 14: {
            // && short-circuits, so checkRandomMask is not called while the wait tier is active.
            if (f.altActive == 0 && this.context.checkRandomMask(this.context.frameIndex) != 0) {
               f.pendingFlag = 1;
               enterWaitTier();
               return;
            }
            this.context.decodeAgain = 1;
            return;
         }
         case 3: {
            if (this.context.checkRandomMask(this.context.frameIndex) != 0) {
               restartWaitTier();
               return;
            }
            leaveWaitTier();
            return;
         }
         case 12: {
            // Unlike 13 and 14, this case does not set pendingFlag, so leaveWaitTier rewinds
            // mainIndex to 1 unless the flag was already set.
            if (f.altActive == 0 && this.context.checkRandomMask(this.context.frameIndex) != 0) {
               enterWaitTier();
               return;
            }
            this.context.decodeAgain = 1;
            return;
         }
         case 1:
            restartWaitTier();
            return;
         case 0:
            resetPointer();
            return;
         case 5:
            f.sideMode = 1;
            skipFlagByte();
            return;
         case 6:
            f.sideMode = 0;
            skipFlagByte();
            return;
         case 7:
            f.sideMode = 2;
            skipFlagByte();
            return;

         case 9:
            checkOpponentIdle();
            return;
         case 10:
            noOpA();
            return;

         case 11:
            setFlagX();
            return;

         case 15:
            checkGreaterEq();
            return;
         case 16:
            noOpB();
            return;
         case 17:
            checkGreaterOrLess();
            return;
         case 18:
            noOpC();
            return;
         case 19:
            checkLessEq();
            return;
         case 20:
            noOpD();
            return;
         case 21:
            checkLessOrGreater();
            return;
         case 22:
            noOpE();
            return;
         case 23:
            compareOperands();
            return;
         case 25:
            noOpF();
            return;

         case 26:
            setNextState();
            return;
         case 27:
            checkFlagZero();
            return;
         case 28:
            noOpG();
            return;
      }
   }

   // 控制碼 5/6/7 共用：三者只差 sideMode

   private void skipFlagByte() {
      Fighter f = this.context.activeFighter;
      f.sideValue = 0;
      // The flag byte is read only to keep the cursor aligned, and its value is dropped.
      nextByte();   // skip 1B flag
      this.context.decodeAgain = 1;
   }

   // 啟動等待 tier（控制碼 12/13/14 共用）

   private void enterWaitTier() {
      Fighter f = this.context.activeFighter;
      // altIndex is not reset here, so the wait tier resumes where it stopped; restartWaitTier is
      // the path that sets it to 1.
      f.cntA = 0;
      f.cntB = 0;
      f.cntC = 0;
      f.altActive = 1;
      f.valA = 0;
      f.valB = 0;
      f.stepFlag = 1;
      this.context.restartSubTier();
      this.context.clearEscapeFlag();
      this.context.decodeAgain = 1;
   }

   private void resetPointer() {
      Fighter f = this.context.activeFighter;
      if (f.altActive != 0) {
         // Cursors restart at 1, not 0.
         f.altIndex = 1;
      } else {
         f.mainIndex = 1;
      }
      this.context.decodeAgain = 1;
   }

   // 等待 tier 已啟動 → restart；否則重置計數並從頭啟動等待 tier

   private void restartWaitTier() {
      Fighter f = this.context.activeFighter;
      if (f.altActive != 0) {
         restart();
         return;
      }
      f.cntA = 0;
      f.cntB = 0;
      f.cntC = 0;
      f.altActive = 1;
      f.valA = 0;
      f.valB = 0;
      f.stepFlag = 1;
      f.altIndex = 1;
      this.context.decodeAgain = 1;
   }

   private void leaveWaitTier() {
      Fighter f = this.context.activeFighter;
      if (f.altActive != 0) {
         f.cntA = 0;
         f.cntB = 0;
         f.cntC = 0;
         f.altActive = 0;
         f.valA = 0;
         f.valB = 0;
         f.stepFlag = 1;
         // If pendingFlag is set, main resumes at its saved index; otherwise it rewinds to 1. The
         // flag is cleared either way.
         if (f.pendingFlag == 0) {
            f.mainIndex = 1;
         }
         f.pendingFlag = 0;
         this.context.decodeAgain = 1;
      } else {
         resetPointer();   // 不在等待中 → 退化為重置主游標
      }
   }

   // 設結束旗標 endFlag

   public final void markEnd() {
      this.context.activeFighter.endFlag = 1;
      this.context.decodeAgain = 1;
   }

   public final void decodeEscape() {
      Fighter f = this.context.activeFighter;
      int next = nextByte();
      // The next byte picks the route. 8 sets escapeFlag and reads a four-byte group (8 / 2 = mode 4).
      // 0..7 and 136..255 go negative under (byte)(next - 8) and are dispatched (255 gives -9).
      // 9..135 go to checkOpponentIdle.
      if (next == 8) {
         f.escapeFlag = 1;   // 設 escapeFlag 後當參數組解碼
         decodeGroup(next);
         return;
      }
      if ((byte)(next - 8) < 0) {
         dispatchOp(next);
      } else {
         checkOpponentIdle();
      }
   }

   // 對手 sensedAttacking 與 sensedProjectile 皆為 0 時跳到標籤 148

   public final void checkOpponentIdle() {
      if (this.context.activeFighter.opponent.sensedAttacking == 0 && this.context.activeFighter.opponent.sensedProjectile == 0) {
         this.context.seekScriptLabel(148);
      }
      this.context.decodeAgain = 1;
   }

   public final void noOpA() {
      this.context.decodeAgain = 1;
   }

   public final void setFlagX() {
      this.context.activeFighter.xFlag = 1;
      this.context.decodeAgain = 1;
   }

   public final void checkGreaterEq() {
      Fighter f = this.context.activeFighter;
      // The comparison is unsigned: sensedGap = -1 reads as 65535 and always jumps.
      if ((f.sensedGap & 0xFFFF) >= (nextByte() & 255)) {
         this.context.seekScriptLabel(160);
      }
      this.context.decodeAgain = 1;
   }

   public final void noOpB() {
      this.context.decodeAgain = 1;
   }

   public final void checkGreaterOrLess() {
      Fighter f = this.context.activeFighter;
      Fighter e = this.context.activeFighter.opponent;
      // nextByte runs first, so the operand byte is always consumed. The opponent checks run only
      // if the range test fails.
      if ((f.sensedDistance & 0xFFFF) >= (nextByte() & 255) || e.sensedAirborne == 0 || e.sensedHeight <= e.sensedHighLine) {
         this.context.seekScriptLabel(164);
      }
      this.context.decodeAgain = 1;
   }

   public final void noOpC() {
      this.context.decodeAgain = 1;
   }

   public final void checkLessEq() {
      Fighter f = this.context.activeFighter;
      if ((f.sensedGap & 0xFFFF) <= (nextByte() & 255)) {
         this.context.seekScriptLabel(168);
      }
      this.context.decodeAgain = 1;
   }

   public final void noOpD() {
      this.context.decodeAgain = 1;
   }

   public final void checkLessOrGreater() {
      Fighter f = this.context.activeFighter;
      Fighter e = this.context.activeFighter.opponent;
      if ((f.sensedDistance & 0xFFFF) <= (nextByte() & 255) || e.sensedAirborne == 0 || e.sensedHeight > e.sensedHighLine) {
         this.context.seekScriptLabel(172);
      }
      this.context.decodeAgain = 1;
   }

   public final void noOpE() {
      this.context.decodeAgain = 1;
   }

   // 讀比較種類與運算元；條件不成立時跳到標籤 176

   public final void compareOperands() {
      // Both bytes are always consumed. kind 0 or 1 goes to case 0, 2 or 3 to case 1, and so on.
      // kind 8 or more matches nothing and never jumps.
      int kind = nextByte();
      int operand = nextByte();
      switch (kind / 2) {
         case 0: {
            if ((this.context.ownHealth() & 0xFFFF) >= (operand & 0xFFFF)) {
               this.context.seekScriptLabel(176);
            }
            break;
         }
         case 1: {
            if ((this.context.activeFighter.sensedGap & 0xFFFF) <= (operand & 0xFFFF)) {
               this.context.seekScriptLabel(176);
            }
            break;
         }
         case 2: {
            Fighter f = this.context.activeFighter;
            Fighter e = this.context.activeFighter.opponent;
            // This jumps unless all three conditions hold. The range test uses < here and > in
            // case 3.
            if (!(e.sensedAirborne != 0 && e.sensedHeight > e.sensedHighLine && (f.sensedDistance & 0xFFFF) < (operand & 0xFFFF))) {
               this.context.seekScriptLabel(176);
            }
            break;
         }
         case 3: {
            Fighter f = this.context.activeFighter;
            Fighter e = this.context.activeFighter.opponent;
            if (!(e.sensedAirborne != 0 && e.sensedHeight <= e.sensedHighLine && (f.sensedDistance & 0xFFFF) > (operand & 0xFFFF))) {
               this.context.seekScriptLabel(176);
            }
            break;
         }
      }
      this.context.decodeAgain = 1;
   }

   // 無條件跳到標籤 178

   public final void jumpAlways() {
      this.context.seekScriptLabel(178);
      this.context.decodeAgain = 1;
   }

   public final void noOpF() {
      this.context.decodeAgain = 1;
   }

   public final void setNextState() {
      Fighter f = this.context.activeFighter;
      // The value is stored signed, so 0xC8 becomes -56.
      f.nextState = (byte)nextByte();
      this.context.decodeAgain = 1;
   }

   // 對手 chainFlag 為 0 時跳到標籤 184

   public final void checkFlagZero() {
      Fighter f = this.context.activeFighter;
      if (f.opponent.chainFlag == 0) {
         this.context.seekScriptLabel(184);
      }
      this.context.decodeAgain = 1;
   }

   public final void noOpG() {
      this.context.decodeAgain = 1;
   }

   public final void decodeGroup(int groupByte) {
      Fighter f = this.context.activeFighter;
      // Bytes read per mode: mode 0 reads 1 or 2, modes 1, 3 and 7 read 1, modes 2 and 6 read 2,
      // mode 4 reads 4, mode 5 reads 3, and any other mode reads none. Fields a mode does not read
      // keep their previous values.
      f.nextCmdKind = (byte)(groupByte / 2);
      switch (f.nextCmdKind) {
         case 0:
            f.nextCmdArg = (byte)nextByte();
            // These are compared as signed bytes: -127 is 0x81 and -64 is 0xC0.
            if (f.nextCmdArg == -127 || f.nextCmdArg == -64) {   // 特定前綴才帶第二個位元組
               f.nextCmdArg2 = (byte)nextByte();
            }
            return;
         case 1:
            readOneByte();
            return;
         case 2:
            readTwoBytes();
            return;
         case 3:
         case 7:
            readOneByte();
            return;
         case 4:
            f.nextCmdArg = (byte)nextByte();   // 固定 4 位元組
            f.nextCmdArg2 = (byte)nextByte();
            f.nextCmdDamage = (byte)nextByte();
            f.nextCmdTime = (byte)nextByte();
            return;
         case 5:
            f.nextCmdArg = (byte)nextByte();
            f.nextCmdArg2 = (byte)nextByte();
            f.nextCmdDamage = (byte)nextByte();
            return;
         case 6:
            readTwoBytes();
            return;
         default:
            return;
      }
   }

   private void readOneByte() {
      this.context.activeFighter.nextCmdArg = (byte)nextByte();
   }

   private void readTwoBytes() {
      this.context.activeFighter.nextCmdArg = (byte)nextByte();
      this.context.activeFighter.nextCmdArg2 = (byte)nextByte();
   }
}
