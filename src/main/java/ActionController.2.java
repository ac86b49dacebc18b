public final class ActionController {
	private GameCanvas engine;

	public final void loadPortraits(int character, int player)
	{
		// Rows are indexed by character 0..11 and columns by image slot 0..2. Slots 0 and 1 share
		// the character file, and slot 2 always comes from img_title.dat.
		String[][] imageFiles = new String[][]{{"img_ryu.dat", "img_ryu.dat", "img_title.dat"}, {"img_honda.dat", "img_honda.dat", "img_title.dat"}, {"img_blanka.dat", "img_blanka.dat", "img_title.dat"}, {"img_guile.dat", "img_guile.dat", "img_title.dat"}, {"img_ken.dat", "img_ken.dat", "img_title.dat"}, {"img_cunli.dat", "img_cunli.dat", "img_title.dat"}, {"img_zengief.dat", "img_zengief.dat", "img_title.dat"}, {"img_dhalsim.dat", "img_dhalsim.dat", "img_title.dat"}, {"img_vega.dat", "img_vega.dat", "img_title.dat"}, {"img_sagat.dat", "img_sagat.dat", "img_title.dat"}, {"img_bison.dat", "img_bison.dat", "img_title.dat"}, {"img_balrog.dat", "img_balrog.dat", "img_title.dat"}};
		// Slot 2's index differs per character, while slots 0 and 1 always use 0 and 1.
		int[][] imageIndices = new int[][]{{0, 1, 22}, {0, 1, 19}, {0, 1, 2}, {0, 1, 18}, {0, 1, 20}, {0, 1, 3}, {0, 1, 27}, {0, 1, 5}, {0, 1, 25}, {0, 1, 23}, {0, 1, 1}, {0, 1, 0}};

		// Bit 0 of colorFlags selects the variant. When it is clear the third loadImage argument
		// is 0, otherwise it is character + 1, so no character maps to 0 in that case.
		for(int i = 0; i < 3; ++i)
		{
			if(player != 0)
			{
				if((this.engine.playerTwo.colorFlags & 1) == 0)
				{
					this.engine.playerTwo.imageIds[i] = (short)this.engine.loadImage(imageIndices[character][i], imageFiles[character][i], 0, true);
				}
				else
				{
					this.engine.playerTwo.imageIds[i] = (short)this.engine.loadImage(imageIndices[character][i], imageFiles[character][i], character + 1, true);
				}
			}
			else if((this.engine.playerOne.colorFlags & 1) == 0)
			{
				this.engine.playerOne.imageIds[i] = (short)this.engine.loadImage(imageIndices[character][i], imageFiles[character][i], 0, true);
			}
			else
			{
				this.engine.playerOne.imageIds[i] = (short)this.engine.loadImage(imageIndices[character][i], imageFiles[character][i], character + 1, true);
			}
		}

	}

	public final void startMatch()
	{
		// matchCount rises on every call, even when setup is skipped because cameraSpeed is
		// non-zero.
		++this.engine.activeFighter.matchCount;
		if(this.engine.cameraSpeed == 0)
		{
			this.setupCharacter(this.engine.activeFighter.characterId);
		}

		this.engine.resetMatchState();
		// 2 means bit 1 set with direction bit 0 clear, the same encoding updateWalkState
		// produces.
		this.engine.activeFighter.moveDirection = 2;
		this.engine.activeFighter.actionState = 2;
		this.placeAt(1, 0);
	}

	public final void setupCharacter(int character)
	{
		int[] actionGroupCounts = new int[]{43, 33, 32, 45, 44, 47, 41, 42, 44, 39, 40, 40};
		int[] gaugeRowCounts = new int[]{2, 3, 1, 4, 2, 2, 12, 2, 1, 1, 1, 3};
		int[] rows0Counts = new int[]{45, 38, 33, 38, 45, 38, 32, 40, 9, 11, 14, 11};
		int[] rows1Counts = new int[]{29, 25, 21, 24, 29, 27, 18, 16, 10, 10, 10, 9};
		int[] rows2Counts = new int[]{26, 24, 20, 20, 26, 28, 17, 12, 9, 9, 6, 12};
		int[] rows3Counts = new int[]{2, 2, 3, 3, 2, 2, 2, 2, 3, 4, 3, 4};
		int[] rows4Counts = new int[]{48, 60, 49, 40, 48, 63, 40, 38, 18, 22, 20, 11};
		int[] rows5Counts = new int[]{6, 6, 6, 4, 6, 4, 5, 7, 6, 4, 4, 4};

		Fighter fighter;
		(fighter = this.engine.activeFighter).packedData = this.engine.readPackedEntry(character + 3841);
		fighter.intData = this.engine.readIntArray(character + 3853);
		// The sprite is built from imageIds[2], the img_title.dat slot that loadPortraits fills,
		// so portraits must be loaded for this fighter first.
		fighter.spriteId = (short)this.engine.allocSprite(fighter.imageIds[2]);
		this.engine.addSpriteFlags(fighter.spriteId, 8192);
		this.engine.setSpriteScale(fighter.spriteId, 50, 100);
		// Only the outer array is created; each group stays null until the per-character loader
		// below fills it. Case 2 indexes groups directly, so it depends on loadLevel(2) having
		// created them.
		this.engine.actionFrames = new TableCursor[actionGroupCounts[character]][];

		if(fighter.playerIndex == 0)
		{
			// The alias is the same array object, so everything the loader binds later is what
			// boundFramesOne or boundFramesTwo sees below.
			this.engine.altSpriteGroups = this.engine.actionFrames;
		}
		else
		{
			this.engine.moveSets = this.engine.actionFrames;
		}

		switch(character)
		{
			case 0:
				this.engine.loadFrames(0);
				this.engine.bindActionFrames();
				break;
			case 1:
				this.engine.buildLayoutTwo();
				break;
			case 2:
				this.engine.loadLevel(2);
				this.engine.actionFrames[0][0].setTable(this.engine.spriteData[24], 0);
				this.engine.actionFrames[0][1].setTable(this.engine.spriteData[25], 0);
				this.engine.actionFrames[0][2].setTable(this.engine.spriteData[3], 0);
				this.engine.actionFrames[0][3].setTable(this.engine.spriteData[3], 0);
				this.engine.actionFrames[1][0].setTable(this.engine.spriteData[3], 0);
				this.engine.actionFrames[2][0].setTable(this.engine.spriteData[4], 0);
				this.engine.actionFrames[2][1].setTable(this.engine.spriteData[4], 1);
				this.engine.actionFrames[2][2].setTable(this.engine.spriteData[4], 2);
				this.engine.actionFrames[3][0].setTable(this.engine.spriteData[5], 0);
				this.engine.actionFrames[3][1].setTable(this.engine.spriteData[5], 1);
				this.engine.actionFrames[3][2].setTable(this.engine.spriteData[5], 2);
				this.engine.actionFrames[4][0].setTable(this.engine.spriteData[21], 0);
				this.engine.actionFrames[4][1].setTable(this.engine.spriteData[22], 0);
				this.engine.actionFrames[4][2].setTable(this.engine.spriteData[22], 0);
				this.engine.actionFrames[4][3].setTable(this.engine.spriteData[22], 0);
				this.engine.actionFrames[5][0].setTable(this.engine.spriteData[23], 0);
				this.engine.actionFrames[6][0].setTable(this.engine.spriteData[7], 0);
				this.engine.actionFrames[6][1].setTable(this.engine.spriteData[7], 1);
				this.engine.actionFrames[6][2].setTable(this.engine.spriteData[7], 2);
				this.engine.actionFrames[6][3].setTable(this.engine.spriteData[7], 3);
				this.engine.actionFrames[6][4].setTable(this.engine.spriteData[7], 4);
				this.engine.actionFrames[7][0].setTable(this.engine.spriteData[6], 0);
				this.engine.actionFrames[7][1].setTable(this.engine.spriteData[6], 1);
				this.engine.actionFrames[7][2].setTable(this.engine.spriteData[6], 2);
				this.engine.actionFrames[7][3].setTable(this.engine.spriteData[6], 3);
				this.engine.actionFrames[7][4].setTable(this.engine.spriteData[6], 4);
				this.engine.actionFrames[8][0].setTable(this.engine.spriteData[22], 10);
				this.engine.actionFrames[9][0].setTable(this.engine.spriteData[17], 0);
				this.engine.actionFrames[9][1].setTable(this.engine.spriteData[17], 1);
				this.engine.actionFrames[10][0].setTable(this.engine.spriteData[18], 0);
				this.engine.actionFrames[10][1].setTable(this.engine.spriteData[18], 1);
				this.engine.actionFrames[11][0].setTable(this.engine.spriteData[19], 0);
				this.engine.actionFrames[11][1].setTable(this.engine.spriteData[19], 1);
				this.engine.actionFrames[12][0].setTable(this.engine.spriteData[20], 0);
				this.engine.actionFrames[12][1].setTable(this.engine.spriteData[20], 1);
				this.engine.actionFrames[13][0].setTable(this.engine.spriteData[13], 0);
				this.engine.actionFrames[13][1].setTable(this.engine.spriteData[15], 0);
				this.engine.actionFrames[13][2].setTable(this.engine.spriteData[16], 0);
				this.engine.actionFrames[14][0].setTable(this.engine.spriteData[10], 0);
				this.engine.actionFrames[14][1].setTable(this.engine.spriteData[11], 0);
				this.engine.actionFrames[14][2].setTable(this.engine.spriteData[12], 0);
				this.engine.actionFrames[15][0].setTable(this.engine.spriteData[17], 1);
				this.engine.actionFrames[15][1].setTable(this.engine.spriteData[17], 1);
				this.engine.actionFrames[15][2].setTable(this.engine.spriteData[17], 1);
				this.engine.actionFrames[16][0].setTable(this.engine.spriteData[19], 1);
				this.engine.actionFrames[16][1].setTable(this.engine.spriteData[19], 1);
				this.engine.actionFrames[16][2].setTable(this.engine.spriteData[19], 1);
				this.engine.actionFrames[17][0].setTable(this.engine.spriteData[46], 0);
				this.engine.actionFrames[17][1].setTable(this.engine.spriteData[47], 0);
				this.engine.actionFrames[17][2].setTable(this.engine.spriteData[48], 0);
				this.engine.actionFrames[18][0].setTable(this.engine.spriteData[36], 0);
				this.engine.actionFrames[18][1].setTable(this.engine.spriteData[37], 0);
				this.engine.actionFrames[19][0].setTable(this.engine.spriteData[41], 0);
				this.engine.actionFrames[19][1].setTable(this.engine.spriteData[42], 0);
				this.engine.actionFrames[19][2].setTable(this.engine.spriteData[43], 0);
				this.engine.actionFrames[19][3].setTable(this.engine.spriteData[44], 0);
				this.engine.actionFrames[20][0].setTable(this.engine.spriteData[49], 0);
				this.engine.actionFrames[21][0].setTable(this.engine.spriteData[40], 0);
				this.engine.actionFrames[22][0].setTable(this.engine.spriteData[50], 0);
				this.engine.actionFrames[23][0].setTable(this.engine.spriteData[55], 0);
				// Groups 24 to 27 differ only in slot 0. Slots 1 to 3 reuse tables 42-44, as group
				// 19 does.
				this.engine.actionFrames[24][0].setTable(this.engine.spriteData[41], 2);
				this.engine.actionFrames[24][1].setTable(this.engine.spriteData[42], 0);
				this.engine.actionFrames[24][2].setTable(this.engine.spriteData[43], 0);
				this.engine.actionFrames[24][3].setTable(this.engine.spriteData[44], 0);
				this.engine.actionFrames[25][0].setTable(this.engine.spriteData[9], 0);
				this.engine.actionFrames[25][1].setTable(this.engine.spriteData[42], 0);
				this.engine.actionFrames[25][2].setTable(this.engine.spriteData[43], 0);
				this.engine.actionFrames[25][3].setTable(this.engine.spriteData[44], 0);
				this.engine.actionFrames[26][0].setTable(this.engine.spriteData[14], 0);
				this.engine.actionFrames[26][1].setTable(this.engine.spriteData[42], 0);
				this.engine.actionFrames[26][2].setTable(this.engine.spriteData[43], 0);
				this.engine.actionFrames[26][3].setTable(this.engine.spriteData[44], 0);
				this.engine.actionFrames[27][0].setTable(this.engine.spriteData[1], 0);
				this.engine.actionFrames[27][1].setTable(this.engine.spriteData[42], 0);
				this.engine.actionFrames[27][2].setTable(this.engine.spriteData[43], 0);
				this.engine.actionFrames[27][3].setTable(this.engine.spriteData[44], 0);
				this.engine.actionFrames[28][0].setTable(this.engine.spriteData[8], 0);
				this.engine.actionFrames[29][0].setTable(this.engine.spriteData[51], 0);
				this.engine.actionFrames[30][0].setTable(this.engine.spriteData[17], 1);
				// Group 31 steps through positions 0 to 26 of table 0, so that table needs at
				// least 27 entries.
				this.engine.actionFrames[31][0].setTable(this.engine.spriteData[0], 0);
				this.engine.actionFrames[31][1].setTable(this.engine.spriteData[0], 1);
				this.engine.actionFrames[31][2].setTable(this.engine.spriteData[0], 2);
				this.engine.actionFrames[31][3].setTable(this.engine.spriteData[0], 3);
				this.engine.actionFrames[31][4].setTable(this.engine.spriteData[0], 4);
				this.engine.actionFrames[31][5].setTable(this.engine.spriteData[0], 5);
				this.engine.actionFrames[31][6].setTable(this.engine.spriteData[0], 6);
				this.engine.actionFrames[31][7].setTable(this.engine.spriteData[0], 7);
				this.engine.actionFrames[31][8].setTable(this.engine.spriteData[0], 8);
				this.engine.actionFrames[31][9].setTable(this.engine.spriteData[0], 9);
				this.engine.actionFrames[31][10].setTable(this.engine.spriteData[0], 10);
				this.engine.actionFrames[31][11].setTable(this.engine.spriteData[0], 11);
				this.engine.actionFrames[31][12].setTable(this.engine.spriteData[0], 12);
				this.engine.actionFrames[31][13].setTable(this.engine.spriteData[0], 13);
				this.engine.actionFrames[31][14].setTable(this.engine.spriteData[0], 14);
				this.engine.actionFrames[31][15].setTable(this.engine.spriteData[0], 15);
				this.engine.actionFrames[31][16].setTable(this.engine.spriteData[0], 16);
				this.engine.actionFrames[31][17].setTable(this.engine.spriteData[0], 17);
				this.engine.actionFrames[31][18].setTable(this.engine.spriteData[0], 18);
				this.engine.actionFrames[31][19].setTable(this.engine.spriteData[0], 19);
				this.engine.actionFrames[31][20].setTable(this.engine.spriteData[0], 20);
				this.engine.actionFrames[31][21].setTable(this.engine.spriteData[0], 21);
				this.engine.actionFrames[31][22].setTable(this.engine.spriteData[0], 22);
				this.engine.actionFrames[31][23].setTable(this.engine.spriteData[0], 23);
				this.engine.actionFrames[31][24].setTable(this.engine.spriteData[0], 24);
				this.engine.actionFrames[31][25].setTable(this.engine.spriteData[0], 25);
				this.engine.actionFrames[31][26].setTable(this.engine.spriteData[0], 26);
				// All 70 cursors are created first, so slots that get no table below still exist
				// as bare cursors rather than null.
				this.engine.animA = new TableCursor[70];

				for(int i = 0; i < this.engine.animA.length; ++i)
				{
					this.engine.animA[i] = new TableCursor();
				}

				this.engine.animA[2].setTable(this.engine.spriteData[28], 0);
				this.engine.animA[8].setTable(this.engine.spriteData[31], 0);
				this.engine.animA[12].setTable(this.engine.spriteData[30], 0);
				this.engine.animA[15].setTable(this.engine.spriteData[45], 0);
				this.engine.animA[20].setTable(this.engine.spriteData[29], 0);
				this.engine.animA[28].setTable(this.engine.spriteData[26], 0);
				this.engine.animA[30].setTable(this.engine.spriteData[27], 0);
				this.engine.animA[31].setTable(this.engine.spriteData[33], 0);
				this.engine.animA[32].setTable(this.engine.spriteData[34], 0);
				this.engine.animA[33].setTable(this.engine.spriteData[35], 0);
				this.engine.animA[34].setTable(this.engine.spriteData[38], 0);
				this.engine.animA[35].setTable(this.engine.spriteData[52], 0);
				this.engine.animA[36].setTable(this.engine.spriteData[53], 0);
				this.engine.animA[37].setTable(this.engine.spriteData[54], 0);
				this.engine.animA[38].setTable(this.engine.spriteData[2], 0);
				this.engine.animA[39].setTable(this.engine.spriteData[3], 0);
				this.engine.animA[40].setTable(this.engine.spriteData[4], 0);
				this.engine.animA[41].setTable(this.engine.spriteData[5], 0);
				this.engine.animA[42].setTable(this.engine.spriteData[2], 0);
				this.engine.animA[43].setTable(this.engine.spriteData[21], 0);
				this.engine.animA[44].setTable(this.engine.spriteData[22], 0);
				this.engine.animA[45].setTable(this.engine.spriteData[23], 0);
				this.engine.animA[46].setTable(this.engine.spriteData[22], 10);
				this.engine.animA[47].setTable(this.engine.spriteData[7], 0);
				this.engine.animA[48].setTable(this.engine.spriteData[6], 0);
				this.engine.animA[49].setTable(this.engine.spriteData[12], 0);
				this.engine.animA[50].setTable(this.engine.spriteData[36], 0);
				this.engine.animA[51].setTable(this.engine.spriteData[16], 0);
				this.engine.animA[52].setTable(this.engine.spriteData[48], 0);
				this.engine.animA[53].setTable(this.engine.spriteData[24], 0);
				this.engine.animA[54].setTable(this.engine.spriteData[25], 0);
				this.engine.animA[55].setTable(this.engine.spriteData[40], 0);
				this.engine.animA[56].setTable(this.engine.spriteData[41], 0);
				this.engine.animA[57].setTable(this.engine.spriteData[50], 0);
				this.engine.animA[58].setTable(this.engine.spriteData[49], 0);
				this.engine.animA[59].setTable(this.engine.spriteData[8], 0);
				this.engine.animA[60].setTable(this.engine.spriteData[51], 0);
				this.engine.animA[61].setTable(this.engine.spriteData[39], 0);
				this.engine.animA[62].setTable(this.engine.spriteData[17], 0);
				this.engine.animA[63].setTable(this.engine.spriteData[17], 1);
				this.engine.animA[64].setTable(this.engine.spriteData[18], 0);
				this.engine.animA[65].setTable(this.engine.spriteData[18], 1);
				this.engine.animA[66].setTable(this.engine.spriteData[19], 0);
				this.engine.animA[67].setTable(this.engine.spriteData[19], 1);
				this.engine.animA[68].setTable(this.engine.spriteData[20], 0);
				this.engine.animA[69].setTable(this.engine.spriteData[20], 1);
				break;
			case 3:
				this.engine.loadFrames(3);
				this.engine.buildLayoutThree();
				break;
			case 4:
				this.engine.loadFrames(0);
				this.engine.buildLayoutOne();
				break;
			case 5:
				this.engine.bindAnimSet5();
				break;
			case 6:
				this.engine.bindAnimSet6();
				break;
			case 7:
				this.engine.loadFrames(1);
				this.engine.loadFrames(2);
				this.engine.bindAnimSet7();
				break;
			case 8:
				this.engine.loadLevelOne();
				break;
			case 9:
				this.engine.loadFrames(4);
				this.engine.loadLevelTwo();
				break;
			case 10:
				this.engine.loadLevelThree();
				break;
			case 11:
				this.engine.initSprites();
				break;
			default:
				break;
		}

		byte[][] gaugeRows = new byte[gaugeRowCounts[character]][];

		int row;
		int col;
		for(row = 0; row < gaugeRowCounts[character]; ++row)
		{
			// Each row is sized gaugeData.length divided by the row count, but only its first 4
			// bytes are copied. Row r takes gaugeData[4r..4r+3], so gaugeData needs at least 4
			// bytes per row. With 3 rows, rows 0 to 2 read bytes 0 to 11.
			gaugeRows[row] = new byte[this.engine.gaugeData.length / gaugeRowCounts[character]];

			for(col = 0; col < 4; ++col)
			{
				gaugeRows[row][col] = this.engine.gaugeData[(row << 2) + col];
			}
		}

		if(fighter.playerIndex == 0)
		{
			this.engine.gaugeRowsOne = gaugeRows;
		}
		else
		{
			this.engine.gaugeRowsTwo = gaugeRows;
		}

		short[][][] hitBoxes = new short[12][][];

		for(row = 0; row < 12; ++row)
		{
			// Each hitRanges row is cut into boxes of 4 shorts, and any remainder is dropped. A
			// row of 10 shorts gives 2 boxes, and its last 2 values are ignored.
			hitBoxes[row] = new short[this.engine.hitRanges[row].length / 4][4];

			for(col = 0; col < this.engine.hitRanges[row].length / 4; ++col)
			{
				for(int k = 0; k < 4; ++k)
				{
					hitBoxes[row][col][k] = this.engine.hitRanges[row][(col << 2) + k];
				}
			}
		}

		if(fighter.playerIndex == 0)
		{
			this.engine.collisionA = hitBoxes;
		}
		else
		{
			this.engine.collisionB = hitBoxes;
		}

		if(fighter.playerIndex == 0)
		{
			this.engine.boundFramesOne = this.engine.altSpriteGroups;
		}
		else
		{
			this.engine.boundFramesTwo = this.engine.moveSets;
		}

		int count0 = rows0Counts[character];
		int count1 = rows1Counts[character];
		int count2 = rows2Counts[character];
		int count3 = rows3Counts[character];
		int count4 = rows4Counts[character];
		int count5 = rows5Counts[character];
		byte[][] rows = new byte[count0][];

		int index;
		for(index = 0; index < count0; ++index)
		{
			rows[index] = new byte[4];

			for(int k = 0; k < 4; ++k)
			{
				rows[index][k] = this.engine.mapRows[0][(index << 2) + k];
			}
		}

		if(fighter.playerIndex == 0)
		{
			this.engine.mapRows0One = rows;
		}
		else
		{
			this.engine.mapRows0Two = rows;
		}

		rows = new byte[count1][];

		for(index = 0; index < count1; ++index)
		{
			rows[index] = new byte[4];

			for(int k = 0; k < 4; ++k)
			{
				rows[index][k] = this.engine.mapRows[1][(index << 2) + k];
			}
		}

		if(fighter.playerIndex == 0)
		{
			this.engine.animFrames = rows;
		}
		else
		{
			this.engine.mapRows1Two = rows;
		}

		rows = new byte[count2][];

		for(index = 0; index < count2; ++index)
		{
			rows[index] = new byte[4];

			for(int k = 0; k < 4; ++k)
			{
				rows[index][k] = this.engine.mapRows[2][(index << 2) + k];
			}
		}

		if(fighter.playerIndex == 0)
		{
			this.engine.mapRows2One = rows;
		}
		else
		{
			this.engine.mapRows2Two = rows;
		}

		rows = new byte[count3][];

		for(index = 0; index < count3; ++index)
		{
			rows[index] = new byte[4];

			for(int k = 0; k < 4; ++k)
			{
				rows[index][k] = this.engine.mapRows[3][(index << 2) + k];
			}
		}

		if(fighter.playerIndex == 0)
		{
			this.engine.animTables = rows;
		}
		else
		{
			this.engine.crouchFrames = rows;
		}

		rows = new byte[count4][0];

		for(index = 0; index < count4; ++index)
		{
			// Table 4 uses 12-byte entries, while tables 0-3 and 5 use 4-byte ones. Entry i starts
			// at i * 12, so 48 entries read 576 bytes of mapRows[4].
			rows[index] = new byte[12];

			for(int k = 0; k < 12; ++k)
			{
				rows[index][k] = this.engine.mapRows[4][index * 12 + k];
			}
		}

		if(fighter.playerIndex == 0)
		{
			this.engine.mapRows4One = rows;
		}
		else
		{
			this.engine.mapRows4Two = rows;
		}

		rows = new byte[count5][];

		for(index = 0; index < count5; ++index)
		{
			rows[index] = new byte[4];

			for(int k = 0; k < 4; ++k)
			{
				rows[index][k] = this.engine.mapRows[5][(index << 2) + k];
			}
		}

		if(fighter.playerIndex == 0)
		{
			this.engine.mapRows5One = rows;
		}
		else
		{
			this.engine.idleFrames = rows;
		}

		// Only characters 0, 3, 4, 7 and 9 replace this player's animations entry; the others
		// leave the previous entry in place. The animCache slots used match the loadFrames
		// arguments in the first switch.
		switch(character)
		{
			case 0:
				this.engine.animations[fighter.playerIndex] = new TableCursor[2][];
				this.engine.animations[fighter.playerIndex][0] = this.engine.animCache[0];
				break;
			case 3:
				this.engine.animations[fighter.playerIndex] = new TableCursor[2][];
				this.engine.animations[fighter.playerIndex][0] = this.engine.animCache[3];
				break;
			case 4:
				this.engine.animations[fighter.playerIndex] = new TableCursor[2][];
				this.engine.animations[fighter.playerIndex][0] = this.engine.animCache[0];
				break;
			case 7:
				this.engine.animations[fighter.playerIndex] = new TableCursor[2][];
				this.engine.animations[fighter.playerIndex][0] = this.engine.animCache[1];
				this.engine.animations[fighter.playerIndex][1] = this.engine.animCache[2];
				break;
			case 9:
				this.engine.animations[fighter.playerIndex] = new TableCursor[2][];
				this.engine.animations[fighter.playerIndex][0] = this.engine.animCache[4];
				break;
			default:
		}
	}

	public final void updateIdleTimer(Fighter fighter)
	{
		// The cooldown counts down to 0 and stops there.
		if(fighter.cooldownTimer != 0)
		{
			--fighter.cooldownTimer;
		}

		// The fighter counts as idle only when highHalf(posY) is 40 and input bit 0 is clear. One
		// of these must also hold: none of bits 0-3 is set, bit 1 is set, bits 2 and 3 are both
		// clear, or holdFlag is non-zero.
		if(GameCanvas.highHalf(fighter.posY) == 40 && (fighter.inputBits & 1) == 0 && ((fighter.inputBits & 15) == 0 || (fighter.inputBits & 2) != 0 || (fighter.inputBits & 12) == 0 || (0 | fighter.holdFlag) != 0))
		{
			if(fighter.idleTimer != 0)
			{
				--fighter.idleTimer;
			}

			// After the else branch has zeroed the timer, the first qualifying call sets
			// idleAnimFlag at once. The countdown only paces the repeats after that.
			if(fighter.idleTimer == 0)
			{
				fighter.idleAnimFlag = 1;
				// The timer restarts at 60 plus 20 times nextInt() % 6, counted in calls to this
				// method. For example, a remainder of 2 gives 100. idleAnimFlag is never cleared
				// here, so it stays 1 until the fighter fails the condition.
				fighter.idleTimer = (short)(60 + (this.engine.random.nextInt() % 6) * 20);
			}

		}
		else
		{
			fighter.idleAnimFlag = 0;
			fighter.idleTimer = 0;
		}
	}

	public final void chooseFacing()
	{
		// leadFlag is 1 only when playerOne's gauge level is lower. autoPlay keeps the last
		// decision so a tie can reuse it. If either fighter is out of play, both are forced to 0.
		this.engine.leadFlag = 0;
		if(this.engine.playerOne.inPlay == 0 || this.engine.playerTwo.inPlay == 0)
		{
			this.engine.autoPlay = this.engine.leadFlag;
		}
		else if(this.engine.playerOne.gauge.level == this.engine.playerTwo.gauge.level)
		{
			// On equal levels the previous decision carries over unchanged.
			this.engine.leadFlag = this.engine.autoPlay;
		}
		else
		{
			if(this.engine.playerOne.gauge.level < this.engine.playerTwo.gauge.level)
			{
				this.engine.leadFlag = 1;
			}

			this.engine.autoPlay = this.engine.leadFlag;
		}
	}

	/**
	 * Side changes only when the horizontal gap (playerTwo minus playerOne, high halves) falls
	 * outside -24..24. Adding 24 and masking with 0xffff turns any negative sum into a large
	 * value, so one compare checks both bounds. A gap of 10 gives 34 and sides stay; 25 gives 49
	 * and -30 gives 65530, so both reassign.
	 */
	public final void assignSides() {
		// Sides are only reassigned once the fighters are far enough apart
		if(((GameCanvas.highHalf(this.engine.playerTwo.posX) - GameCanvas.highHalf(this.engine.playerOne.posX) + 12 + 12) & 0xffff) > 48)
		{
			// A gap of zero never gets here, so equal positions never pick a side.
			if(GameCanvas.highHalf(this.engine.playerTwo.posX) < GameCanvas.highHalf(this.engine.playerOne.posX))
			{
				this.engine.playerOne.side = 0;
				this.engine.playerTwo.side = 1;
			}
			else
			{
				this.engine.playerOne.side = 1;
				this.engine.playerTwo.side = 0;
			}

		}
	}

	public final void updateDeltas() {
		// prevPosX is not updated here. This must run before it is overwritten with posX, or the
		// deltas read 0.
		this.engine.playerOne.deltaX = this.engine.playerOne.posX - this.engine.playerOne.prevPosX;
		this.engine.playerTwo.deltaX = this.engine.playerTwo.posX - this.engine.playerTwo.prevPosX;
	}

	public final void updateWalkState()
	{
		// Bit 8 wins when bits 8 and 4 are both held.
		if((this.engine.activeFighter.inputBits & 8) != 0)
		{
			this.engine.activeFighter.moveDirection = 1;
		}
		else if((this.engine.activeFighter.inputBits & 4) != 0)
		{
			this.engine.activeFighter.moveDirection = 0;
		}
		else
		{
			// With no direction held, bit 1 is added and bit 0 keeps the last direction. A value
			// of 1 becomes 3, and 0 becomes 2.
			this.engine.activeFighter.moveDirection |= 2;
		}

	}

}
