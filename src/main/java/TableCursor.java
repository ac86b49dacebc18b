/**
 * Keeps a row index into a table of short rows and copies the current row into the frame fields
 * and state bytes. setTable, adjustIndex and setFrame each reload the row. setTable picks the
 * layout once from the first row's length: 20 columns use the wide layout, any other length the
 * short one. setTable must run first, since the others read table.
 */
public final class TableCursor {

   // 每列 20 欄時用 loadWideRow 的排法，否則用 loadShortRow

   short[][] table;
   /**
    * state[0] is the layout flag (0 wide, 1 short) and state[1] is the row index; being a byte,
    * the index wraps negative past 127.
    */
   byte[] state = new byte[18];
   short frameTime;
   short frameCode;
   short frameAux;
   short rangeStep;

   public final void setTable(short[][] tbl, int idx) {
      this.table = null;
      this.state[1] = (byte)idx;
      if (tbl[0].length == 20) {
         this.state[0] = 0;
      } else {
         this.state[0] = 1;
      }
      this.table = tbl;
      if (this.state[0] == 0) {
         loadWideRow();
         return;
      }
      loadShortRow();
   }

   public final void adjustIndex(int delta) {
      this.state[1] += (byte)delta;
      if (this.state[0] == 0) {
         loadWideRow();
         return;
      }
      loadShortRow();
   }

   /**
    * Turns an absolute index into a delta: with state[1] = 3, setFrame(7) calls adjustIndex(4).
    */
   public final void setFrame(int idx) {
      adjustIndex(idx - this.state[1]);
   }

   private void loadWideRow() {
      short[] row = this.table[this.state[1]];
      this.frameTime = row[0];
      this.frameCode = row[1];
      this.frameAux = row[2];
      this.state[2] = (byte)row[3];
      this.state[3] = (byte)row[4];
      this.state[4] = (byte)row[5];
      this.state[5] = (byte)row[6];
      this.state[6] = (byte)row[7];
      this.state[7] = (byte)row[8];
      this.state[8] = (byte)row[9];
      this.state[9] = (byte)row[10];
      this.rangeStep = row[11];
      this.state[10] = (byte)row[12];
      this.state[11] = (byte)row[13];
      this.state[12] = (byte)row[14];
      this.state[13] = (byte)row[15];
      this.state[14] = (byte)row[16];
      this.state[15] = (byte)row[17];
      this.state[16] = (byte)row[18];
      this.state[17] = (byte)row[19];
   }

   /**
    * Only 13 columns are read, so rangeStep, state[10] and state[12..15] keep their earlier
    * values.
    */
   private void loadShortRow() {
      short[] row = this.table[this.state[1]];
      this.frameTime = row[0];
      this.frameCode = row[1];
      this.frameAux = row[2];
      this.state[2] = (byte)row[3];
      this.state[3] = (byte)row[4];
      this.state[4] = (byte)row[5];
      this.state[5] = (byte)row[6];
      this.state[6] = (byte)row[7];
      this.state[7] = (byte)row[8];
      this.state[8] = (byte)row[9];
      this.state[11] = (byte)row[10];
      this.state[16] = (byte)row[11];
      this.state[17] = (byte)row[12];
   }
}
