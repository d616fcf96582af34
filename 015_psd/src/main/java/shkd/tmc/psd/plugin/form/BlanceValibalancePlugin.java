/*
 * Fills the available-balance column of the summary entry. For each row whose project text names a
 * bank account, it finds that account's newest balance record by name and writes its available
 * balance into the row. It runs when new data is created and when the toolbar's query button is
 * clicked.
 */
package shkd.tmc.psd.plugin.form;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

/*
 * 查询银行账户可用余额
 */
public class BlanceValibalancePlugin extends AbstractFormPlugin implements Plugin {
		@Override
		public void registerListener(EventObject e) {
			super.registerListener(e);
			// 监听工具栏按钮点击，itemClick 才会收到查询可用余额按钮
			Toolbar toolbar = this.getView().getControl("toolbarap");
			toolbar.addItemClickListener(this);
		}
		
		public void itemClick(ItemClickEvent evt) {
			String key = evt.getItemKey();
			if ("shkd_valibalance".equals(key)) {
				queryValibalance();
				// Setting model values does not redraw the grid, so the summary entry is refreshed
				// after the query.
				this.getView().updateView("entry_summary");
			}
		}
		
	  //更新实体中的可用余额
	  private void queryValibalance() {
		  DynamicObjectCollection entryEntity= this.getModel().getEntryEntity("entry_summary");
		  // One filter array is reused for every row, and each iteration overwrites its only slot.
		  QFilter[] qFilters = new QFilter[1];
		  for (int i=0;i<entryEntity.size();i++) {
			  DynamicObject row = entryEntity.get(i);
			  String key = row.getString("s_projecttext");
			  if (key!=null && !"小计".equals(key)) {
				  qFilters[0] = new QFilter("accountbank.name","=",key);
				  // Matches the bank account by name, latest bizdate first, taking at most one row.
				  DynamicObjectCollection balances = QueryServiceHelper.query("bei_bankbalance", "accountbank.number,valibalance", qFilters, "bizdate desc",1);
				  if (balances != null && balances.size() != 0) {
					    // Rows with no matching balance record keep their previous value.
					    this.getModel().setValue("shkd_enableamount", balances.get(0).get("valibalance"), i);
				  }
			  }
		  }
	 
	  }
	  
	  /*
	   * 点击打开时刷新，更新列表余额
	   */
	  public void afterCreateNewData(EventObject e) {
		    queryValibalance();
		}
}
