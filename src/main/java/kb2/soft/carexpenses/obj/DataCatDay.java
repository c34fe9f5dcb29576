/*
 * Sums one category's expenses for a day into four buckets. Once buckets take each expense's whole
 * TOTAL_COSTWORK and TOTAL_COSTPART, and spread buckets take its per-day share. Each kind has an
 * all bucket and a bucket filled only when the category counts in statistics. init must run before
 * the add methods, because it creates the lists they append to.
 */
package kb2.soft.carexpenses.obj;

import java.util.ArrayList;

import kb2.soft.carexpenses.common.AddData;

class DataCatDay {
	int cat_i;
	
	private float cost_work_once_all;
	private float cost_part_once_all;
	private float cost_work_once;
	private float cost_part_once;
	
	private float cost_work_spread_all;
	private float cost_part_spread_all;
	private float cost_work_spread;
	private float cost_part_spread;
	
	private ArrayList exp_once_all_i;
	private ArrayList exp_once_i;
	
	private ArrayList exp_spread_all_i;
	private ArrayList exp_spread_i;
	
	private boolean stat_included;

	public void init (int input_cat_i) {
		cat_i = input_cat_i;
		// STAT_INCLUDED is read only here, so a later change to the category leaves the buckets
		// this day has already filled as they are.
		stat_included = AddData.CATS_LIST.get(cat_i).STAT_INCLUDED == 1 ? true : false;
		
		cost_work_once_all = 0;
		cost_part_once_all = 0;
		cost_work_once = 0;
		cost_part_once = 0;
		
		cost_work_spread_all = 0;
		cost_part_spread_all = 0;
		cost_work_spread = 0;
		cost_part_spread = 0;
		
		exp_once_all_i = new ArrayList();
		exp_once_i = new ArrayList();
		
		exp_spread_all_i = new ArrayList();
		exp_spread_i = new ArrayList();
	}

	/**
	 * Example: for a category that is not included, an expense with work 10 and part 5 makes
	 * getTotalCost(false, true) return 15, while getTotalCost(false, false) stays 0.
	 */
	public void addExpOnce(ItemExp EXP) {
		cost_work_once_all = cost_work_once_all + EXP.TOTAL_COSTWORK;
		cost_part_once_all = cost_part_once_all + EXP.TOTAL_COSTPART;
		exp_once_all_i.add(EXP.STAT_I);
		if (stat_included) {
			cost_work_once = cost_work_once + EXP.TOTAL_COSTWORK;
			cost_part_once = cost_part_once + EXP.TOTAL_COSTPART;
			exp_once_i.add(EXP.STAT_I);
		}
	}
	
	public void addExpSpread(ItemExp EXP) {
		cost_work_spread_all = cost_work_spread_all + EXP.COSTWORK_PER_DAY;
		cost_part_spread_all = cost_part_spread_all + EXP.COSTPART_PER_DAY;
		exp_spread_all_i.add(EXP.STAT_I);
		if (stat_included) {
			cost_work_spread = cost_work_spread + EXP.COSTWORK_PER_DAY;
			cost_part_spread = cost_part_spread + EXP.COSTPART_PER_DAY;
			exp_spread_i.add(EXP.STAT_I);
		}
	}
	
	public float getTotalCost(boolean input_spread, boolean input_all) {
		return input_spread ? 
				input_all ? (cost_work_spread_all + cost_part_spread_all) : (cost_work_spread + cost_part_spread)
			:
				input_all ? (cost_work_once_all + cost_part_once_all) : (cost_work_once + cost_part_once);
	}

	/**
	 * Returns the internal list itself, which holds the STAT_I values of the added expenses.
	 */
	public ArrayList getExpList(boolean input_spread, boolean input_all) {
		return input_spread ? 
				input_all ? exp_spread_all_i : exp_spread_i
			:
				input_all ? exp_once_all_i : exp_once_i;
	}

}
