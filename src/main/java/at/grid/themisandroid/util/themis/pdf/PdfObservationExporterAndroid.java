/*
 * Builds a landscape A4 PDF protocol of observations and writes it to a file chosen through the
 * storage access framework. setObservationsFromFilter fills the observationIds field, and
 * exportToPdf reads that field, so call it first or the main table has only its header.
 * exportToPdf renders into the inherited in-memory outputStream with the inherited document,
 * pageEvent and formats. It writes a base-information table, then the observation table for the
 * chosen event. When an event is set, it adds a second table of open defects from other checks,
 * then copies the bytes to the file.
 */
package at.grid.themisandroid.util.themis.pdf;

import at.grid.cms.content.UploadItem;
import at.grid.cms.element.CmsElement;
import at.grid.cms.element.CmsUser;
import at.grid.cms.storage.DataRecord;
import at.grid.themis.ontology.ThemisApplication;
import at.grid.themis.ontology.ThemisFilter;
import at.grid.themis.ontology.ThemisProject;
import at.grid.themis.ontology.ThemisSettings;
import at.grid.themis.ontology.element.CmsEvent;
import at.grid.themis.ontology.element.CmsHistory;
import at.grid.themis.ontology.element.CmsLocation;
import at.grid.themis.ontology.element.CmsObservation;
import at.grid.themis.ontology.element.CmsPlan;
import at.grid.themis.ontology.element.CmsProject;
import at.grid.themis.ontology.export.ReportSpecification;
import at.grid.themisandroid.util.media.SAFUtils;
import at.grid.themisandroid.util.system.LogUtils;
import at.grid.themisandroid.view.activities.UriRequestActivity;
import at.grid.util.Util;

import com.itextpdf.text.BaseColor;
import com.itextpdf.text.Chunk;
import com.itextpdf.text.Document;
import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Element;
import com.itextpdf.text.Image;
import com.itextpdf.text.PageSize;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.PdfContentByte;
import com.itextpdf.text.pdf.PdfPCell;
import com.itextpdf.text.pdf.PdfPTable;
import com.itextpdf.text.pdf.PdfWriter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class PdfObservationExporterAndroid extends PdfExportBaseAndroid
{
	/**
	 * Distinct positive observation ids, in filter order, replaced on each
	 * setObservationsFromFilter call and returned by it as the same list object.
	 */
	private ArrayList<Long> observationIds = new ArrayList<Long>();
	/**
	 * Distinct meta_id values gathered by setObservationsFromFilter alongside the observation ids.
	 */
	private ArrayList<Long> locationIds = new ArrayList<Long>();

	ReportSpecification specification;

	public PdfObservationExporterAndroid(ReportSpecification specification)
	{
		super();

		this.specification = specification;
	}

	/**
	 * Adds one five-column table to the document, with one row per selected history of each
	 * observation, so an observation with no matching history adds no row. With
	 * exportWithHistories, every non-null history is used; otherwise only the history for the
	 * given event is used, or the latest history when the event is null. Each row shows only the
	 * first image, and the remaining images follow in full-width rows of up to four.
	 */
	private void createObservationTable(ThemisProject project, CmsUser user, ArrayList<Long> observationIds, CmsEvent event) throws DocumentException
	{
		CmsObservation observation;
		CmsPlan plan;
		CmsLocation location;
		ArrayList<CmsHistory> histories;
		CmsHistory latestHistory;
		ArrayList<UploadItem> images;
		String typ = "";
		boolean hasBuilding;

		ThemisSettings settings = ThemisApplication.getInstance().getSettings();

		PdfPTable table = new PdfPTable(5);

		table.setWidthPercentage(100f);
		// These are relative widths summing to 138, so the text column gets 55/138, about 40% of
		// the page width.
		table.setWidths(new int[]{8, 55, 25, 35, 15});
		// Repeats the grey header row at the top of every page the table spans.
		table.setHeaderRows(1);
		table.setHorizontalAlignment(Element.ALIGN_LEFT);

		table.addCell(createColoredCell("Pos", true, boldFormat, Element.ALIGN_CENTER, BaseColor.LIGHT_GRAY));
		table.addCell(createColoredCell("Gegenstand/Plan, Beobachtung, Maßnahme", true, boldFormat, Element.ALIGN_LEFT, BaseColor.LIGHT_GRAY));
		table.addCell(createColoredCell("Datum", true, boldFormat, Element.ALIGN_CENTER, BaseColor.LIGHT_GRAY));
		table.addCell(createColoredCell("Foto", true, boldFormat, Element.ALIGN_CENTER, BaseColor.LIGHT_GRAY));
		table.addCell(createColoredCell("Status", true, boldFormat, Element.ALIGN_CENTER, BaseColor.LIGHT_GRAY));

		table.completeRow();

		histories = new ArrayList<CmsHistory>();

		for (Long id : observationIds)
		{
			observation = (CmsObservation) project.loadElement(id, user);
			plan = null;

			// A negative id means the observation has no location; the position and title cells
			// are then left empty.
			long locationId = observation.getRelationAttribute("location").getFirstElementId();
			if (locationId >= 0)
			{
				location = (CmsLocation) project.loadElement(locationId, user);
				if (!location.getRelationAttribute("plan").isEmpty())
				{
					plan = (CmsPlan) location.getRelationAttribute("plan").getFirstElement().getElement();
					// hasBuilding is only read when a plan exists, so plan is never dereferenced
					// while null.
					hasBuilding = plan.hasAttributeValue("building");
				} else
				{
					hasBuilding = false;
				}
			} else
			{
				location = null;
				hasBuilding = false;
			}

			// The list is reused for each observation, so it is emptied first to keep histories
			// from piling up.
			histories.clear();
			if (specification.exportWithHistories)
			{
				for (CmsElement element : observation.getHistories())
				{
					if (element != null)
					{
						histories.add((CmsHistory) element);
					}
				}
			} else
			{
				if (event == null)
				{
					latestHistory = observation.getLatestHistory();
				} else
				{
					latestHistory = observation.getHistory(event);
				}
				if (latestHistory != null)
				{
					histories.add(latestHistory);
				}
			}

			for (CmsHistory history : histories)
			{
				// Position is prenumber, number and postnumber joined, then a dot and the
				// observation number; for example "A", "12", "b" and "3" give "A12b.3".
				table.addCell(createCell(
								((location == null) ? "" : location.getAttributeValue("prenumber") + location.getAttributeValue("number") + location.getAttributeValue("postnumber") + "." + observation.getAttributeValue("number")),
								true, bodyFormat, Element.ALIGN_CENTER));
				// Location title, then " / [building title] plan title" when a plan is linked,
				// with the bracket part only when the plan has a building, then a newline and the
				// observation text.
				table.addCell(createCell(
								((location == null) ? "" : (location.getAttributeValue("title") + ((location.getRelationAttribute("plan").isEmpty()) ? "" : (" / " + (hasBuilding ? ("[" + plan.getAttributeValue("buildingtitle") + "] ") : "") + location.getRelationAttribute("plan").getFirstElementTitle()))) + "\n" + observation.toString("", "\n", false)),
								true, bodyFormat, Element.ALIGN_LEFT));
				String info = "erstellt: " + observation.getAttributeValue("creationdate") + "\n" + "kontrolliert: " + history.getAttributeValue("eventdate");
				if (history.hasAttributeValue("duedate"))
				{
					// Check observations label the due date as the next check, and all other types
					// label it as due.
					info += ("\n" + (observation.isOfType(CmsObservation.TYPE_CHECK) ? "nächste Kontrolle: " : "fällig: ") + history.getAttributeValue("duedate"));
				}

				table.addCell(createCell(info, true, bodyFormat, Element.ALIGN_RIGHT));
				// Images come from the history when image integration is EVENT or histories are
				// exported, and otherwise from the observation's own uploads.
				images = ThemisApplication.getExportImages((specification.exportImages == ReportSpecification.ImageIntegration.EVENT) || specification.exportWithHistories ? history.getImageUploadItems() : observation.getUploads(true));
				if (images.isEmpty())
				{
					table.addCell(createCell("", true, bodyFormat, Element.ALIGN_RIGHT));
				} else
				{
					PdfPCell cell = createImageCell(images.get(0));
					// If no image cell can be made, an empty cell keeps the row at five cells.
					if (cell != null)
					{
						table.addCell(cell);
					} else
					{
						table.addCell(createCell("", true, bodyFormat, Element.ALIGN_RIGHT));
					}
				}

				switch ((int) observation.getKeyAttribute("type").getId())
				{
					case CmsObservation.TYPE_DEFECT:
						typ = settings.getTerm(ThemisSettings.Term.TypMangel);
						break;
					case CmsObservation.TYPE_CHECK:
						typ = settings.getTerm(ThemisSettings.Term.TypKontrolle);
						break;
					case CmsObservation.TYPE_INFO:
						typ = settings.getTerm(ThemisSettings.Term.TypInformation);
						break;
					case CmsObservation.TYPE_TASK:
						typ = settings.getTerm(ThemisSettings.Term.TypAufgabe);
						break;
					default:
						typ = "";
						break;
				}

				// The status cell is filled only for defects and tasks, with the type term, a
				// newline and the done or open text. The newline is skipped when the term is
				// empty, and other types get a blank cell.
				typ = (observation.isOfType(CmsObservation.TYPE_DEFECT) || observation.isOfType(CmsObservation.TYPE_TASK)) ?
								(typ + ("".equals(typ) ? "" : "\n") + (observation.getBooleanAttribute("done").isSet() ? specification.textStatusDone : specification.textStatusOpen)) : "";

				table.addCell(createCell(typ, true, bodyFormat, Element.ALIGN_CENTER));
				table.completeRow();

				if (images.size() > 1)
				{
					PdfPCell cell = new PdfPCell();

					Paragraph bodyText = new Paragraph();
					Image img;
					for (int j = 1; j < images.size(); j++)
					{
						// A new full-width cell starts at j = 1, 5, 9 and so on. For example, 7
						// images put images 1 to 4 in one row and images 5 and 6 in the next,
						// since image 0 is already in the main row.
						if ((j - 1) % 4 == 0)
						{
							// At j = 1, the cell built before the loop is only a placeholder, so
							// nothing is flushed yet.
							if (j != 1)
							{
								cell.addElement(bodyText);
								table.addCell(cell);
							}

							cell = createCell("", true, bodyFormat, Element.ALIGN_RIGHT);
							cell.setColspan(5);

							bodyText = new Paragraph();
						}

						img = createImage(images.get(j).getAbsolutePath());
						if (img != null)
						{
							img.scalePercent(40f);
							// An image that cannot be loaded is skipped, so a row may hold fewer
							// than four pictures.
							bodyText.add(new Chunk(img, 0, 0, true));
							bodyText.add(" ");
						}
					}

					// Flushes the last group, which the loop leaves pending.
					cell.addElement(bodyText);
					table.addCell(cell);
				}
			}
		}

		document.add(table);
	}

	// the pdf is stored using the storage access framework (saf)
	@Override
	public void exportToPdf(UriRequestActivity activity, File file, CmsUser user) throws DocumentException
	{
		// The target file is opened only after document.close(), so a failure while laying out the
		// document never opens it. Any exception is logged and rethrown wrapped in a
		// DocumentException.
		CmsProject projectElement = project.getProjectElement();
		document = new Document(PageSize.A4.rotate());
		outputStream = new ByteArrayOutputStream();

		PdfWriter writer = PdfWriter.getInstance(document, outputStream);

		writer.setPageEvent(pageEvent);

		// The left and right margins are 50 points, and the top and bottom margins are 25 points.
		document.setMargins(50, 50, 50 / 2, 50 / 2);
		document.open();

		try
		{
			pageEvent.setHeader("Projekt: " + projectElement.getTitle());
			pageEvent.setFooter("erstellt mit der Software THEMIS am " + Util.formatDate(new Date(), Util.DATETIME_READ, TimeZone.getDefault()));

			// the logo
			PdfContentByte cb = writer.getDirectContent();
			cb.saveState();
			// Rotated A4 is 842 by 595 points, so this places the logo near the top-right corner.
			// It is drawn on the direct content of the current page, so it appears on the first
			// page only.
			Image logo = Image.getInstance((getClass().getResource("/at/grid/themis/ontology/media/themis-logo-4c.png")));
			logo.scaleToFit(90, 60);
			logo.setAbsolutePosition(740f, 560f);
			cb.addImage(logo);
			cb.restoreState();

			// table base information
			document.add(createParagraph(" ", headingFormat));
			document.add(createParagraph(" ", headingFormat));
			PdfPTable table = new PdfPTable(2);
			table.setWidthPercentage(100f);
			table.setWidths(new int[]{40, 100});
			table.setHorizontalAlignment(Element.ALIGN_LEFT);

			table.addCell(createCell("Projekt:", false, headingFormat, Element.ALIGN_LEFT));
			table.addCell(createCell(projectElement.getTitle(), false, titleFormat, Element.ALIGN_LEFT));

			table.completeRow();
			if (specification.event != null)
			{
				table.addCell(createCell("Ereignis:", false, headingFormat, Element.ALIGN_LEFT));
				table.addCell(createCell(specification.event.getTitle(), false, titleFormat, Element.ALIGN_LEFT));
				table.completeRow();
			}

			// The author and the "for information" rows appear only when their text is non-null
			// and non-empty.
			if ((specification.protVerfasser != null) && (!"".equals(specification.protVerfasser)))
			{
				table.addCell(createCell("Verfasser:", false, headingFormat, Element.ALIGN_LEFT));
				table.addCell(createCell(specification.protVerfasser, false, titleFormat, Element.ALIGN_LEFT));
				table.completeRow();
			}

			if ((specification.protKenntnis != null) && (!"".equals(specification.protKenntnis)))
			{
				table.addCell(createCell("Zur Kenntnis:", false, headingFormat, Element.ALIGN_LEFT));
				table.addCell(createCell(specification.protKenntnis, false, titleFormat, Element.ALIGN_LEFT));
				table.completeRow();
			}
			document.add(table);

			// table list with tasks & check off
			document.add(createParagraph(" ", headingFormat));
			createObservationTable(project, user, observationIds, specification.event);

			// eventually table list with open tasks from previous checks are added
			document.add(createParagraph(" ", headingFormat));
			// Open items are listed only for an event protocol. Their table is passed a null
			// event, so each row uses that observation's latest history.
			if (specification.event != null)
			{
				ArrayList<Long> openTaskList = getOpenTasks(observationIds);
				if (!openTaskList.isEmpty())
				{
					// on new page - table list of open tasks from previous checks
					document.add(createParagraph(" ", headingFormat));
					document.newPage();
					document.add(createParagraph(" ", headingFormat));
					document.add(createParagraph("Offene Punkte aus früheren Begehungen:", titleFormat));
					document.add(createParagraph(" ", headingFormat));
					createObservationTable(project, user, openTaskList, null);
				}
			}
			document.close();

			FileOutputStream os = SAFUtils.getFileOutputStream(activity, file, true);
			try
			{
				outputStream.writeTo(os);
			} finally
			{
				// Closes the file stream even if writing fails.
				os.close();
			}
		} catch (Exception ex)
		{
			LogUtils.addToLog(getClass().getName(), null, ex);
			throw new DocumentException(ex);
		}
	}

	/**
	 * The open defects, through a filter of its own, so the shared filter stays unchanged. Returns
	 * distinct positive ids, in filter order, that are not already in the protocol list.
	 */
	public ArrayList<Long> getOpenTasks(ArrayList<Long> protocolObservationIds)
	{
		ThemisFilter filter = new ThemisFilter(ThemisApplication.getInstance());
		filter.setTriggerEnabled(false);
		filter.setMangelFilter();

		List<DataRecord> observations = filter.getFilteredObservations(null, null);

		long observationId;
		ArrayList<Long> openTaskIds = new ArrayList<Long>();
		for (DataRecord row : observations)
		{
			observationId = row.getLong("observationid");
			// Skips rows without a positive observation id, repeats of an id, and ids already in
			// the protocol table.
			if ((observationId > 0) && !openTaskIds.contains(observationId) && !protocolObservationIds.contains(observationId))
			{
				openTaskIds.add(observationId);
			}
		}

		return openTaskIds;
	}

	public ArrayList<Long> setObservationsFromFilter(CmsEvent event)
	{
		// Uses the application's shared filter unless an event is given. In that case a separate
		// filter restricted to the event id is used, so the shared one is left as it is.
		ThemisFilter filter = ThemisApplication.getInstance().getFilter();

		if (event != null)
		{
			filter = new ThemisFilter(ThemisApplication.getInstance());
			filter.setTriggerEnabled(false);
			filter.getEventId().setItem(event.getId(), null);
		}

		// Rows come back sorted by the specification's SQL ordering, and that order becomes the
		// table order.
		List<DataRecord> observations = filter.getFilteredObservations(specification.getSortSql(), null);

		observationIds.clear();
		long observationId = 0;
		long locId;
		for (DataRecord row : observations)
		{
			observationId = row.getLong("observationid");
			locId = row.getLong("meta_id");
			if ((observationId > 0) && !observationIds.contains(observationId))
			{
				observationIds.add(observationId);
			}
			// The location id is recorded even when the row's observation id is skipped.
			if (!locationIds.contains(locId))
			{
				locationIds.add(locId);
			}
		}

		return observationIds;
	}

}
