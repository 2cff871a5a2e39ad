/*
 * Keeps Bean rows in the FinalDb store matched by guid. saveOrUpdate looks up rows with the bean's
 * guid and saves a new row when none is found, otherwise updates them; update and delete use the
 * same quoted guid clause.
 */
package com.valdelio.ebooksystem_politics.data.downloader;

import android.content.Context;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class BeanHelper {
	
	public static void update(Context context,Bean bean){
		FinalDb.create(context).update(bean, "guid=\"" + bean.getGuid() + "\"");  
	}

	public static void saveOrUpdate(Context context,Bean bean) {
		List<Bean> list = FinalDb.create(context).findAllByWhere(Bean.class, "guid=\""+bean.getGuid()+"\"");
		if(list.size() == 0){
			FinalDb.create(context).save(bean);
		} else {
			FinalDb.create(context).update(bean, "guid=\""+bean.getGuid()+"\"");
		}		
	}
	
	public static void delete(Context context,Bean bean){
		FinalDb.create(context).deleteByWhere(Bean.class, "guid=\""+bean.getGuid()+"\"");
	}
}
