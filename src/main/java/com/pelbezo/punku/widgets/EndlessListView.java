package com.pelbezo.punku.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.pelbezo.punku.presentation.CustomArrayAdapter;
import com.pelbezo.punku.presentation.Row;

import java.util.List;

/**
 * Listado que pide la página siguiente al llegar al final, hasta que se indica que no hay más.
 */
public class EndlessListView extends ListView implements AbsListView.OnScrollListener {

	/**
	 * Carga la página siguiente; la respuesta llega por addNewData.
	 */
	public interface EndlessListener {
		void loadData();
	}

	private View loadingView;
	private boolean loading;
	private boolean endReached;
	private EndlessListener listener;
	private CustomArrayAdapter customArrayAdapter;

	public EndlessListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnScrollListener(this);
	}

	public void setCustomArrayAdapter(CustomArrayAdapter customArrayAdapter) {
		this.customArrayAdapter = customArrayAdapter;
	}

	public void setLoadingView(int resId) {
		loadingView = LayoutInflater.from(getContext()).inflate(resId, this, false);
	}

	public void setListener(EndlessListener listener) {
		this.listener = listener;
	}

	public void setEndReached(boolean endReached) {
		this.endReached = endReached;
	}

	/**
	 * Agrega la página recibida al final del listado.
	 */
	public void addNewData(List<Row> data) {
		if (loadingView != null)
			removeFooterView(loadingView);
		customArrayAdapter.addAll(data);
		loading = false;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (customArrayAdapter == null || listener == null || loading || endReached
				|| customArrayAdapter.getCount() == 0)
			return;

		if (firstVisibleItem + visibleItemCount >= totalItemCount) {
			loading = true;
			// Fuera del layout en curso: el adaptador cambia al cargar.
			post(new Runnable() {
				@Override
				public void run() {
					if (loadingView != null)
						addFooterView(loadingView);
					listener.loadData();
				}
			});
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
