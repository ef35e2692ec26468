package com.qualeto.android.service;

import com.google.inject.Inject;
import com.qualeto.android.commons.R;
import com.qualeto.android.model.domain.ProcessItem;
import com.qualeto.android.model.helper.FileHelper;
import com.qualeto.android.model.helper.HttpHelper;
import com.qualeto.android.model.service.UserService;
import com.qualeto.model.domain.mobile.MobileReaderModule;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads site-category channels for offline reading: the pages of a channel's article list
 * (the same pages the channel shows), saved per channel beside the articles the base class saves.
 * Runs in its own process, so the session is read from the file the app keeps it in.
 */
public class OfflineDownloadService extends BaseOfflineDownloadService {
	private static final String SITE_CATEGORY_PATH = "auto/site/category/";
	private static final String PARAM_PAGE_MARK = "pageMark";

	@Inject
	private UserService userService;

	@Override
	protected Map<String, Object> createReqParams(ProcessItem processItem) {
		return new HashMap<String, Object>();
	}

	/**
	 * Null once the user has logged out in the app, or the server no longer knows the session.
	 */
	@Override
	protected MobileReaderModule httpGet(Map<String, Object> httpParams, ProcessItem processItem) throws IOException {
		if (!userService.updateAuthentication()) {
			return null;
		}
		try {
			return jacksonMapper.fromJson(httpHelper.get(SITE_CATEGORY_PATH + processItem.getId(), httpParams),
					MobileReaderModule.class);
		} catch (HttpHelper.AuthenticationException e) {
			return null;
		}
	}

	@Override
	protected void save(MobileReaderModule readerModule, ProcessItem processItem) throws IOException {
		fileHelper.write(readerModule, FileHelper.filePath(getString(R.string.path_offline_reader_module_filename),
				processItem.getId()), false);
	}

	@Override
	protected String nextPageMarkParam(ProcessItem processItem) {
		return PARAM_PAGE_MARK;
	}
}
