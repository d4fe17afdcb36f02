/*
 * Implements the ontology file-access interface on Android by routing each operation through
 * SAFUtils with the activity held by the ProjectController singleton. Failures are caught, logged
 * through LogUtils, and turned into false or null instead of being thrown, except zipping, which
 * always throws. Move is built as a copy followed by a delete, and rename reuses move.
 */
package at.grid.themisandroid.util.system;

import at.grid.cms.OntologyFileAccess;
import at.grid.themisandroid.controller.ProjectController;
import at.grid.themisandroid.util.media.SAFUtils;

import java.io.File;
import java.io.OutputStream;

public class AndroidFileAccess implements OntologyFileAccess
{
	@Override
	public String zipFile(File source, File target)
	{
		throw new UnsupportedOperationException("Zipping is not implemented yet.");
	}

	@Override
	public boolean move(File source, File target)
	{
		// The && short-circuits, so the source is deleted only after a successful copy; if that
		// delete then fails, both files exist and false is returned.
		return copy(source, target) && delete(source);
	}

	@Override
	public boolean rename(File source, File target)
	{
		return move(source, target);
	}

	@Override
	public boolean copy(File source, File target)
	{
		try
		{
			// The activity is looked up on every call, so it must already be set on the
			// ProjectController, or the call fails and returns false.
			return SAFUtils.copyFile(ProjectController
				.getInstance()
				.getActivity(), source,
				target
			);
		}
		catch(Exception ex)
		{
			LogUtils.addToLog(
				getClass().getName(),
				"Failed to copy " + source + " to " + target,
				ex
			);
		}

		return false;
	}

	@Override
	public OutputStream outputStream(File file)
	{
		try
		{
			return SAFUtils.getFileOutputStream(
				ProjectController
					.getInstance()
					.getActivity(), file
			);
		}
		catch(Exception ex)
		{
			LogUtils.addToLog(
				getClass().getName(),
				"Failed to create outputstream for " + file,
				ex
			);
		}

		return null;
	}

	@Override
	public boolean delete(File file)
	{
		try
		{
			// The helper takes the absolute path string here, not the File itself as the other
			// helpers do.
			return SAFUtils.removeFile(
				ProjectController
					.getInstance()
					.getActivity(), file.getAbsolutePath()
			);
		}
		catch(Exception ex)
		{
			LogUtils.addToLog(
				getClass().getName(),
				"Failed to remove file " + file,
				ex
			);
		}

		return false;
	}

	@Override
	public boolean mkdirs(File file)
	{
		try
		{
			return SAFUtils.createDirectory(
				ProjectController
					.getInstance()
					.getActivity(), file
			);
		}
		catch(Exception ex)
		{
			LogUtils.addToLog(
				getClass().getName(),
				"Failed to create dirs for " + file,
				ex
			);
		}

		return false;
	}
}
