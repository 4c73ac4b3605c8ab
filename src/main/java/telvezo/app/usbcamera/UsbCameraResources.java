/*
 * Gives symbolic names to fixed int identifiers, split into nested holder classes whose names
 * follow the kind of item each holds: layouts, dimensions, strings, booleans, drawables,
 * animations, ids and mipmaps. No holder has methods or state, so there is no call order to
 * respect; code simply reads a constant. Each holder draws its values from a separate block of
 * 65536 numbers above 2130837504 (drawables in the first block, then layouts, animations,
 * booleans, strings, ids and dimensions), so values never overlap between holders. All values are
 * compile-time constants, so Java copies them into the classes that read them.
 */
package telvezo.app.usbcamera;

/**
 * Only a namespace for the nested holders; it declares no fields or methods of its own. Because
 * every field below is a static final int set from a literal, a class that reads one has the
 * number compiled into it. Changing a value here has no effect on such a class until it is
 * recompiled as well.
 */
public final class UsbCameraResources
{
	/**
	 * Eleven layout values, declared in ascending order with no gaps: layoutLA is 2130903040 and
	 * each later name is one more, up to layoutLK at 2130903050. The block starts exactly 65536
	 * above the drawable block, so the lowest drawable and layout values differ only by that step.
	 */
	public static final class LayoutRes
	{
		/**
		 * Lowest layout value and the base of its block; layoutLK minus this is 10, which matches
		 * its place as the eleventh name.
		 */
		public static final int layoutLA = 2130903040;
		public static final int layoutLB = 2130903041;
		public static final int layoutLC = 2130903042;
		public static final int layoutLD = 2130903043;
		public static final int layoutLE = 2130903044;
		public static final int layoutLF = 2130903045;
		public static final int layoutLG = 2130903046;
		public static final int layoutLH = 2130903047;
		public static final int layoutLI = 2130903048;
		public static final int layoutLJ = 2130903049;
		/**
		 * Highest layout value. A new entry with the next number, 2130903051, would still sit far
		 * inside this block, well below the animation value 2130968576.
		 */
		public static final int layoutLK = 2130903050;
	}
	
	/**
	 * Holds a single value, which is the base of the highest block in use: 2130837504 plus 6 times
	 * 65536 gives 2131230720.
	 */
	public static final class DimenRes
	{
		public static final int dimenLA = 2131230720;
	}
	
	/**
	 * String values span 2131099648 (strUP) to 2131099841 (strLAi), a range of 194 numbers, but
	 * the declaration order does not follow the numbers. Code must not assume that a later name
	 * has a larger value or that neighbouring names differ by one; only the number assigned to
	 * each name matters.
	 */
	public static final class StringRes
	{
		/**
		 * strUA is 2131099807 and strUB is 2131099806, so the first two names already run in
		 * descending order.
		 */
		public static final int strUA = 2131099807;
		public static final int strUB = 2131099806;
		public static final int strUC = 2131099747;
		public static final int strUD = 2131099735;
		public static final int strUE = 2131099714;
		public static final int strUF = 2131099718;
		public static final int strUG = 2131099733;
		public static final int strUH = 2131099744;
		/**
		 * strUI through strUO are seven consecutive values, 2131099649 to 2131099655, in
		 * declaration order; strUP, declared right after them, takes 2131099648, the one number
		 * just below the run.
		 */
		public static final int strUI = 2131099649;
		public static final int strUJ = 2131099650;
		public static final int strUK = 2131099651;
		public static final int strUL = 2131099652;
		public static final int strUM = 2131099653;
		public static final int strUN = 2131099654;
		public static final int strUO = 2131099655;
		/**
		 * Lowest value of the string block, exactly 4 times 65536 above 2130837504, so its offset
		 * within the block is 0.
		 */
		public static final int strUP = 2131099648;
		public static final int strUQ = 2131099761;
		public static final int strUR = 2131099776;
		public static final int strUS = 2131099772;
		public static final int strUT = 2131099724;
		public static final int strUU = 2131099722;
		public static final int strUV = 2131099721;
		public static final int strUW = 2131099723;
		/**
		 * strUX, strUY and strUZ take the consecutive values 2131099819, 2131099820 and
		 * 2131099821.
		 */
		public static final int strUX = 2131099819;
		public static final int strUY = 2131099820;
		public static final int strUZ = 2131099821;
		public static final int strLA = 2131099734;
		public static final int strLB = 2131099732;
		public static final int strLC = 2131099728;
		public static final int strLD = 2131099720;
		public static final int strLE = 2131099658;
		public static final int strLF = 2131099719;
		public static final int strLG = 2131099804;
		public static final int strLH = 2131099800;
		public static final int strLI = 2131099659;
		public static final int strLJ = 2131099657;
		public static final int strLK = 2131099656;
		public static final int strLL = 2131099715;
		public static final int strLM = 2131099716;
		public static final int strLN = 2131099767;
		public static final int strLO = 2131099686;
		public static final int strLP = 2131099689;
		public static final int strLQ = 2131099663;
		public static final int strLR = 2131099678;
		public static final int strLS = 2131099691;
		public static final int strLT = 2131099699;
		public static final int strLU = 2131099684;
		public static final int strLV = 2131099681;
		public static final int strLW = 2131099740;
		public static final int strLX = 2131099749;
		public static final int strLY = 2131099737;
		public static final int strLZ = 2131099738;
		/**
		 * From here the strLA* names mostly use the top of the range, 2131099810 and above, again
		 * in no numeric order: strLAa is 2131099810 and strLAb jumps to 2131099839.
		 */
		public static final int strLAa = 2131099810;
		public static final int strLAb = 2131099839;
		public static final int strLAc = 2131099824;
		public static final int strLAd = 2131099838;
		public static final int strLAe = 2131099831;
		public static final int strLAf = 2131099829;
		public static final int strLAg = 2131099833;
		public static final int strLAh = 2131099830;
		/**
		 * strLAi, at 2131099841, is the largest string value; it is 193 above strUP.
		 */
		public static final int strLAi = 2131099841;
		public static final int strLAj = 2131099840;
		public static final int strLAk = 2131099814;
		public static final int strLAl = 2131099815;
		public static final int strLAm = 2131099811;
		public static final int strLAn = 2131099812;
		public static final int strLAo = 2131099813;
		public static final int strLAp = 2131099827;
		public static final int strLAq = 2131099834;
		public static final int strLAr = 2131099828;
		public static final int strLAs = 2131099835;
		public static final int strLAt = 2131099826;
		public static final int strLAu = 2131099822;
		public static final int strLAv = 2131099823;
		public static final int strLAw = 2131099825;
		public static final int strLAx = 2131099832;
		public static final int strLAy = 2131099836;
		public static final int strLAz = 2131099817;
		public static final int strLAA = 2131099818;
		public static final int strLAB = 2131099816;
		public static final int strLAC = 2131099837;
		public static final int strLAD = 2131099725;
		public static final int strLAE = 2131099727;
		public static final int strLAF = 2131099726;
		public static final int strLAG = 2131099760;
		public static final int strLAH = 2131099712;
		public static final int strLAI = 2131099713;
		public static final int strLAJ = 2131099711;
		public static final int strLAK = 2131099702;
		public static final int strLAL = 2131099763;
		public static final int strLAM = 2131099768;
		public static final int strLAN = 2131099710;
		public static final int strLAO = 2131099788;
		public static final int strLAP = 2131099759;
		public static final int strLAQ = 2131099758;
		public static final int strLAR = 2131099757;
		public static final int strLAS = 2131099703;
		public static final int strLAT = 2131099704;
		public static final int strLAU = 2131099764;
		public static final int strLAV = 2131099766;
		public static final int strLAW = 2131099765;
		public static final int strLAX = 2131099769;
		public static final int strLAY = 2131099770;
		public static final int strLAZ = 2131099756;
		public static final int strLBa = 2131099751;
		public static final int strLBb = 2131099730;
		public static final int strLBc = 2131099731;
		public static final int strLBd = 2131099729;
		/**
		 * strLBe to strLBh run consecutively from 2131099796 to 2131099799.
		 */
		public static final int strLBe = 2131099796;
		public static final int strLBf = 2131099797;
		public static final int strLBg = 2131099798;
		public static final int strLBh = 2131099799;
		public static final int strLBi = 2131099809;
		public static final int strLBj = 2131099753;
		public static final int strLBk = 2131099752;
		public static final int strLBl = 2131099754;
		/**
		 * strLBm, strLBn and strLBo are 2131099789, 2131099790 and 2131099791; strLBp then skips
		 * to 2131099794.
		 */
		public static final int strLBm = 2131099789;
		public static final int strLBn = 2131099790;
		public static final int strLBo = 2131099791;
		public static final int strLBp = 2131099794;
		public static final int strLBq = 2131099687;
		public static final int strLBr = 2131099701;
		public static final int strLBs = 2131099666;
		public static final int strLBt = 2131099668;
		public static final int strLBu = 2131099743;
		public static final int strLBv = 2131099708;
		public static final int strLBw = 2131099706;
		public static final int strLBx = 2131099664;
		public static final int strLBy = 2131099676;
		public static final int strLBz = 2131099674;
		public static final int strLBA = 2131099679;
		public static final int strLBB = 2131099778;
		public static final int strLBC = 2131099774;
		public static final int strLBD = 2131099692;
		public static final int strLBE = 2131099694;
		public static final int strLBF = 2131099697;
		public static final int strLBG = 2131099670;
		public static final int strLBH = 2131099672;
		public static final int strLBI = 2131099695;
		public static final int strLBJ = 2131099682;
		public static final int strLBK = 2131099661;
		public static final int strLBL = 2131099793;
		public static final int strLBM = 2131099782;
		public static final int strLBN = 2131099784;
		public static final int strLBO = 2131099786;
		public static final int strLBP = 2131099771;
		public static final int strLBQ = 2131099755;
		public static final int strLBR = 2131099762;
		public static final int strLBS = 2131099741;
		public static final int strLBT = 2131099739;
		public static final int strLBU = 2131099742;
		public static final int strLBV = 2131099792;
		public static final int strLBW = 2131099748;
		public static final int strLBX = 2131099745;
		public static final int strLBY = 2131099736;
		public static final int strLBZ = 2131099685;
		public static final int strLCa = 2131099688;
		public static final int strLCb = 2131099700;
		public static final int strLCc = 2131099665;
		public static final int strLCd = 2131099667;
		public static final int strLCe = 2131099707;
		public static final int strLCf = 2131099705;
		public static final int strLCg = 2131099662;
		public static final int strLCh = 2131099675;
		public static final int strLCi = 2131099673;
		public static final int strLCj = 2131099677;
		public static final int strLCk = 2131099690;
		public static final int strLCl = 2131099693;
		public static final int strLCm = 2131099709;
		public static final int strLCn = 2131099698;
		public static final int strLCo = 2131099696;
		public static final int strLCp = 2131099669;
		public static final int strLCq = 2131099683;
		public static final int strLCr = 2131099671;
		public static final int strLCs = 2131099680;
		public static final int strLCt = 2131099660;
		public static final int strLCu = 2131099777;
		public static final int strLCv = 2131099779;
		public static final int strLCw = 2131099773;
		public static final int strLCx = 2131099775;
		public static final int strLCy = 2131099750;
		public static final int strLCz = 2131099746;
		public static final int strLCA = 2131099780;
		public static final int strLCB = 2131099781;
		public static final int strLCC = 2131099783;
		public static final int strLCD = 2131099785;
		public static final int strLCE = 2131099787;
		public static final int strLCF = 2131099802;
		public static final int strLCG = 2131099803;
		public static final int strLCH = 2131099801;
		public static final int strLCI = 2131099795;
		public static final int strLCJ = 2131099808;
		public static final int strLCK = 2131099717;
		/**
		 * Last declared string name, but its value 2131099805 is not the highest; strLAi holds
		 * that.
		 */
		public static final int strLCL = 2131099805;
	}
	
	/**
	 * One value, 2131034112, the base of the block 3 times 65536 above 2130837504.
	 */
	public static final class BoolRes
	{
		public static final int boolLA = 2131034112;
	}
	
	/**
	 * Twelve drawable values in declaration order with no gaps, from drawableLA at 2130837504 to
	 * drawableLL at 2130837515. This is the lowest block, and every other holder's values are
	 * larger.
	 */
	public static final class DrawableRes
	{
		/**
		 * Smallest value in the whole class; the other block bases are found by adding multiples
		 * of 65536 to it.
		 */
		public static final int drawableLA = 2130837504;
		public static final int drawableLB = 2130837505;
		public static final int drawableLC = 2130837506;
		public static final int drawableLD = 2130837507;
		public static final int drawableLE = 2130837508;
		public static final int drawableLF = 2130837509;
		public static final int drawableLG = 2130837510;
		public static final int drawableLH = 2130837511;
		public static final int drawableLI = 2130837512;
		public static final int drawableLJ = 2130837513;
		public static final int drawableLK = 2130837514;
		public static final int drawableLL = 2130837515;
	}
	
	/**
	 * One value, 2130968576, the base of the block 2 times 65536 above 2130837504, between the
	 * layout and boolean blocks.
	 */
	public static final class AnimRes
	{
		public static final int animLA = 2130968576;
	}
	
	/**
	 * Id values span 2131165184 (idLJ) to 2131165382 (idLAg), 199 numbers. The declarations sit in
	 * groups of four, separated by blank lines. Within and across groups the numbers are
	 * unordered, so any lookup must go by name and not by position.
	 */
	public static final class IdRes
	{
		/**
		 * idUA is 2131165340, 156 above the lowest id, so the first declared id is not the
		 * smallest.
		 */
		public static final int idUA = 2131165340;
		public static final int idUB = 2131165285;
		public static final int idUC = 2131165286;
		public static final int idUD = 2131165338;
		
		public static final int idUE = 2131165316;
		public static final int idUF = 2131165241;
		public static final int idUG = 2131165376;
		public static final int idUH = 2131165364;
		
		public static final int idUI = 2131165365;
		public static final int idUJ = 2131165380;
		public static final int idUK = 2131165372;
		public static final int idUL = 2131165300;
		
		public static final int idUM = 2131165320;
		public static final int idUN = 2131165354;
		public static final int idUO = 2131165353;
		public static final int idUP = 2131165357;
		
		/**
		 * idUQ through idUY, together with idUS and idUX declared between them, fill the nine
		 * numbers 2131165228 to 2131165236 in shuffled order: idUY has the lowest, 2131165228, and
		 * idUV the highest, 2131165236.
		 */
		public static final int idUQ = 2131165231;
		public static final int idUR = 2131165232;
		public static final int idUS = 2131165229;
		public static final int idUT = 2131165233;
		
		public static final int idUU = 2131165234;
		public static final int idUV = 2131165236;
		public static final int idUW = 2131165235;
		public static final int idUX = 2131165230;
		
		public static final int idUY = 2131165228;
		public static final int idUZ = 2131165377;
		public static final int idLA = 2131165211;
		public static final int idLB = 2131165212;
		
		public static final int idLC = 2131165265;
		public static final int idLD = 2131165271;
		public static final int idLE = 2131165332;
		public static final int idLF = 2131165335;
		
		public static final int idLG = 2131165334;
		public static final int idLH = 2131165333;
		public static final int idLI = 2131165352;
		/**
		 * idLJ, at 2131165184, is the base of the id block: 5 times 65536 above 2130837504. Along
		 * with idLL through idLS it covers 2131165184 to 2131165192. For example, idLQ is 185,
		 * idLN is 186 and idLO is 192 in the last three digits.
		 */
		public static final int idLJ = 2131165184;
		
		public static final int idLK = 2131165301;
		public static final int idLL = 2131165187;
		public static final int idLM = 2131165190;
		public static final int idLN = 2131165186;
		
		public static final int idLO = 2131165192;
		public static final int idLP = 2131165191;
		public static final int idLQ = 2131165185;
		public static final int idLR = 2131165188;
		
		public static final int idLS = 2131165189;
		public static final int idLT = 2131165240;
		public static final int idLU = 2131165282;
		public static final int idLV = 2131165319;
		
		public static final int idLW = 2131165217;
		public static final int idLX = 2131165361;
		public static final int idLY = 2131165284;
		public static final int idLZ = 2131165275;
		
		/**
		 * idLAa and idLAb are declared in that order but hold 2131165379 and 2131165378, one lower
		 * for the later name.
		 */
		public static final int idLAa = 2131165379;
		public static final int idLAb = 2131165378;
		public static final int idLAc = 2131165281;
		public static final int idLAd = 2131165277;
		
		public static final int idLAe = 2131165274;
		public static final int idLAf = 2131165381;
		/**
		 * idLAg, at 2131165382, is the largest id value, 198 above idLJ.
		 */
		public static final int idLAg = 2131165382;
		public static final int idLAh = 2131165347;
		
		public static final int idLAi = 2131165256;
		public static final int idLAj = 2131165371;
		public static final int idLAk = 2131165210;
		public static final int idLAl = 2131165209;
		
		public static final int idLAm = 2131165327;
		public static final int idLAn = 2131165198;
		public static final int idLAo = 2131165257;
		public static final int idLAp = 2131165355;
		
		public static final int idLAq = 2131165339;
		public static final int idLAr = 2131165362;
		public static final int idLAs = 2131165356;
		public static final int idLAt = 2131165226;
		
		public static final int idLAu = 2131165205;
		public static final int idLAv = 2131165206;
		public static final int idLAw = 2131165260;
		public static final int idLAx = 2131165296;
		
		public static final int idLAy = 2131165298;
		public static final int idLAz = 2131165299;
		public static final int idLAA = 2131165336;
		public static final int idLAB = 2131165225;
		
		public static final int idLAC = 2131165287;
		public static final int idLAD = 2131165283;
		public static final int idLAE = 2131165321;
		public static final int idLAF = 2131165258;
		
		public static final int idLAG = 2131165259;
		public static final int idLAH = 2131165367;
		public static final int idLAI = 2131165269;
		public static final int idLAJ = 2131165215;
		
		public static final int idLAK = 2131165373;
		public static final int idLAL = 2131165363;
		public static final int idLAM = 2131165317;
		public static final int idLAN = 2131165214;
		
		public static final int idLAO = 2131165220;
		public static final int idLAP = 2131165219;
		public static final int idLAQ = 2131165218;
		public static final int idLAR = 2131165368;
		
		public static final int idLAS = 2131165375;
		public static final int idLAT = 2131165201;
		public static final int idLAU = 2131165297;
		public static final int idLAV = 2131165227;
		
		public static final int idLAW = 2131165291;
		public static final int idLAX = 2131165288;
		public static final int idLAY = 2131165268;
		public static final int idLAZ = 2131165290;
		
		public static final int idLBa = 2131165314;
		public static final int idLBb = 2131165313;
		public static final int idLBc = 2131165261;
		public static final int idLBd = 2131165273;
		
		public static final int idLBe = 2131165359;
		public static final int idLBf = 2131165263;
		public static final int idLBg = 2131165199;
		public static final int idLBh = 2131165200;
		
		public static final int idLBi = 2131165293;
		public static final int idLBj = 2131165292;
		public static final int idLBk = 2131165262;
		public static final int idLBl = 2131165294;
		
		public static final int idLBm = 2131165264;
		public static final int idLBn = 2131165374;
		public static final int idLBo = 2131165349;
		public static final int idLBp = 2131165350;
		
		public static final int idLBq = 2131165358;
		public static final int idLBr = 2131165289;
		public static final int idLBs = 2131165280;
		public static final int idLBt = 2131165279;
		
		public static final int idLBu = 2131165318;
		public static final int idLBv = 2131165341;
		public static final int idLBw = 2131165370;
		public static final int idLBx = 2131165213;
		
		public static final int idLBy = 2131165216;
		public static final int idLBz = 2131165323;
		public static final int idLBA = 2131165324;
		public static final int idLBB = 2131165322;
		
		public static final int idLBC = 2131165369;
		public static final int idLBD = 2131165238;
		public static final int idLBE = 2131165237;
		/**
		 * idLBF through idLBQ fill the twelve numbers 2131165244 to 2131165255, shuffled: idLBG
		 * has 244 and idLBH 245 in the last three digits, while idLBF here has 253.
		 */
		public static final int idLBF = 2131165253;
		
		public static final int idLBG = 2131165244;
		public static final int idLBH = 2131165245;
		public static final int idLBI = 2131165255;
		public static final int idLBJ = 2131165254;
		
		public static final int idLBK = 2131165249;
		public static final int idLBL = 2131165248;
		public static final int idLBM = 2131165250;
		public static final int idLBN = 2131165251;
		
		public static final int idLBO = 2131165246;
		public static final int idLBP = 2131165247;
		public static final int idLBQ = 2131165252;
		public static final int idLBR = 2131165346;
		
		/**
		 * idLBS to idLBV are consecutive, 2131165342 to 2131165345; idLBR, declared just before
		 * them, holds the next number, 2131165346.
		 */
		public static final int idLBS = 2131165342;
		public static final int idLBT = 2131165343;
		public static final int idLBU = 2131165344;
		public static final int idLBV = 2131165345;
		
		public static final int idLBW = 2131165267;
		public static final int idLBX = 2131165208;
		public static final int idLBY = 2131165207;
		public static final int idLBZ = 2131165242;
		
		/**
		 * idLCa through idLCi fill the nine numbers 2131165304 to 2131165312, with idLCa at the
		 * top and idLCg at the bottom.
		 */
		public static final int idLCa = 2131165312;
		public static final int idLCb = 2131165306;
		public static final int idLCc = 2131165307;
		public static final int idLCd = 2131165308;
		
		public static final int idLCe = 2131165309;
		public static final int idLCf = 2131165310;
		public static final int idLCg = 2131165304;
		public static final int idLCh = 2131165311;
		
		public static final int idLCi = 2131165305;
		public static final int idLCj = 2131165243;
		public static final int idLCk = 2131165328;
		public static final int idLCl = 2131165330;
		
		public static final int idLCm = 2131165329;
		public static final int idLCn = 2131165331;
		public static final int idLCo = 2131165278;
		public static final int idLCp = 2131165351;
		
		public static final int idLCq = 2131165348;
		public static final int idLCr = 2131165303;
		public static final int idLCs = 2131165266;
		public static final int idLCt = 2131165337;
		
		public static final int idLCu = 2131165272;
		public static final int idLCv = 2131165223;
		public static final int idLCw = 2131165203;
		public static final int idLCx = 2131165204;
		
		public static final int idLCy = 2131165224;
		public static final int idLCz = 2131165222;
		public static final int idLCA = 2131165366;
		public static final int idLCB = 2131165360;
		
		public static final int idLCC = 2131165193;
		public static final int idLCD = 2131165302;
		public static final int idLCE = 2131165195;
		public static final int idLCF = 2131165194;
		
		public static final int idLCG = 2131165196;
		public static final int idLCH = 2131165197;
		public static final int idLCI = 2131165221;
		public static final int idLCJ = 2131165202;
		
		public static final int idLCK = 2131165295;
		public static final int idLCL = 2131165270;
		public static final int idLCM = 2131165326;
		public static final int idLCN = 2131165325;
		
		public static final int idLCO = 2131165315;
		public static final int idLCP = 2131165276;
		/**
		 * Last declared id; its value 2131165239 lies near the middle of the id range and is
		 * unrelated to its position in the list.
		 */
		public static final int idLCQ = 2131165239;
	}

	/**
	 * Declares no fields, so no value can be read through it, and it uses none of the numbers in
	 * the blocks above.
	 */
	public static final class MipmapRes
	{
		
	}
	
}
